/*
 * Runs the game on one MIDP canvas: a frame thread in run advances the current screen, keyPressed
 * and handleMenuEvent move between screens by setting screenState, and paint draws the screen that
 * value selects. Game flow comes from text scripts: processNextMessage hands one line per frame to
 * executeCommand while gameState is 3, and those commands open maps, spawn units and show
 * dialogue. Maps are byte grids whose layers hold both tiles and collision, drawn through a
 * scrolling mapBuffer. Roles, saves, scene flags and settings live in RecordStore stores; forum
 * requests go through a Downloader that answers in onStatus.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Game screen that routes every key press by screenState and every menu selection to the next
 * screen state. Most sub-screens pass the key to their IconGrid, close on the left soft key or the
 * back key, and return to the screen they were opened from. The bag, equipment and shop state are
 * kept in parallel arrays indexed by slot.
 */
public class GameCanvas2 extends GameCanvas implements Runnable, CommandListener, GameListener {
    static final String CODE_SUFFIX = "5";
    static String wapServerUrl = "http://10.0.0.172:80/jhxq/RC?";
    static String netServerUrl = "http://www.game-studio.example:8080/jhxq/RC?";
    static final String forumBusyMsg = "论坛正在维护中，暂时不能发言！";
    static final String connectingMsg = "游戏需要下载10K左右场景数据，这需要30秒左右。正在连接网络，请稍候...";
    static final String disconnectingMsg = "正在断开网络.";
    static final String downloadProgressLabel = "下载进度：";
    static final String downloadDoneMsg = "下载完成，保存数据！";
    static final String connectFailedMsg = "连接失败，请重试！";
    static final String deleteSceneLabel = "删除已下载场景";
    static final String storageFullMsg = "存储器满，下载失败，请清理存储器文件后重试！";
    static final String[] postFieldLabels = {"作者名字：", "发言内容："};
    static final String readLabel = "读取";
    static final String forumName = "江湖论坛";
    static final String[] forumMenuItems = {"江湖告示", "游戏论坛", "发表言论", "论坛精华", "网络设置"};
    static final String[] connectionModeItems = {"使用wap", "使用net"};
    static final String returnLabel = "返回";
    static final String sendLabel = "发送";
    static final String nextPageLabel = "下一页";
    static final String prevPageLabel = "上一页";
    static final String fillContentMsg = "请将内容填写完整！";
    static final String noticeTitle = "注意";
    static final String sendingMsg = "正在发送消息...";
    static final String sendOkMsg = "消息发送成功！";
    static final String receivingMsg = "正在接收数据...";
    Command sendCommand = new Command("发送", Command.OK, 0);
    Command nextPageCommand = new Command("下一页", Command.OK, 0);
    Command prevPageCommand = new Command("上一页", Command.OK, 0);
    TextField authorField;
    TextField contentField;
    Command cancelCommand;
    Command menuCommand;
    Command helpCommand;
    byte forumState;
    /** 角色是否处于碰撞状态 */
    boolean blocked;
    /**
     * Says which of the four FETCH_ requests the running download belongs to. onStatus reads it to
     * choose the progress text and what to do with the downloaded text, so it must be set before
     * connection.download is called.
     */
    static byte fetchMode;
    static final byte FETCH_SCENE = 0;
    static final byte FETCH_NOTICE = 1;
    static final byte FETCH_POST = 2;
    static final byte FETCH_READ = 3;
    int forumSelection = 0;
    public Random random;
    String authorText = new String();
    String contentText = new String();
    boolean sending;
    boolean firstDraw = true;
    TextField inputField;
    /**
     * BACK lets the platform place this on its usual back key.
     */
    Command backCommand = new Command("返回", Command.BACK, 0);
    Command confirmCommand = new Command("确定", Command.OK, 0);
    static final String COLON = ":";
    static final String[] introTexts = {"\n\n       傲剑屠魔录\n\n      千年以前，黄帝轩辕氏率领上古神族封印了魔神蚩尤。如今，千年过去了，封印开始松动，少年轩辕易在毫无准备的情况下，将背负起消灭蚩尤，拯救天下的使命……\n\n           - 游戏说明 -\n\n  游戏中招式分为物理和道术两种，物理招式动作流畅，道术招式场面华丽。\n\n  ",
            "\n\n       傲剑屠魔录\n\n版本号：1.0\n示例游戏工作室\nSAMPLESOFT版权所有\n公司网址：\nwww.game-studio.example\n"};
    static final String coinLabel = "金币";
    static final String[] startMenuItems = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
    static final String pointsLabel = "剩余点数:";
    static final String newRoleLabel = "新建角色";
    static final String[] onOffItems = {"开", "关"};
    static final String selectRoleLabel = "选择角色";
    static final String priceLabel = "价格:";
    static final String[] panelTabNames = {"人物", "装备", "技能"};
    static final String[] statNames = {"经验", "等级", "金钱"};
    static final String[] attrNames = {"力量", "敏捷", "活力", "能量"};
    static final String[] charStatNames = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
    static final String[] gameMenuItems = {"返回游戏", "玩家论坛", "游戏帮助", "游戏设置", "保存游戏", "退出游戏"};
    static final String[] helpMenuItems = {"游戏帮助", "按键操作", "游戏关于"};
    static final String[] musicMenuItems = {"音乐音效"};
    static final String savingMsg = "正在保存数据...";
    static final String[] roleMenuItems = {"进入游戏", "删除角色"};
    static final String[] useDropItems = {"使用", "丢弃"};
    static final String[] unequipDropItems = {"卸下", "丢弃"};
    static final String[] buyItems = {"买进", "取消"};
    static final String[] sellItems = {"卖出", "取消"};
    static final String skillPointsLabel = "技能点:";
    static final String enterNameLabel = "输入玩家名字:";
    static final String notEnoughGoldMsg = "金钱不足！";
    static final String goldPrefix = "金钱:";
    static final String blockedMsg = "这边不行";
    static final String bagFullMsg = "物品箱已满";
    static final String notEnoughMagicMsg = "魔法不足";
    static final String upgradeToLabel = "升级至:";
    static final String goldGainedLabel = "得到金钱:";
    static final String obtainedLabel = "得到:";
    static final String levelSuffix = "级";
    static final String levelNotReachedMsg = "等级未达到";
    static final String[] upgradeLabels = {"可以升级", "最高级别", "暂时不能升级"};
    static final String[] upgradeRequirementLabels = {"等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力"};
    static final String[] skillInfoLabels = {"要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "恢复生命", "恢复魔法", "恢复体力", "恢复所有"};
    static final int[] levelThresholds = {3, 4, 5, 6, 7, 8, 9};
    static final int[] itemCounts = {7, 3, 3, 3, 6, 4, 6, 3};
    static final int[] frameSizes = {12, 14, 12, 13, 12, 16, 13, 13};
    static final int[] frameSpacings = {12, 14, 8, 10, 16, 16, 16, 16};
    /**
     * Display order of the eight skill icons. On the skill screen the left and right keys step
     * through this list rather than through the grid's own order.
     */
    static final int[] tabOrder = {2, 0, 3, 5, 1, 4, 6, 7};
    static final int[] glyphCodes = {32, 48, 67, 32, 49, 65, 50};
    static final int[] glyphCodesAlt = {58, 42, 61, 91, 76, 97, 123};
    static final int[] charWidths = {13, 15, 14, 14, 17, 16, 15};
    static final int[] charHeights = {13, 15, 14, 19, 19, 16, 15};
    static final int[] gridX = {50, 50, 99, 86, 86, 112, 112, 112};
    static final int[] gridY = {67, 93, 37, 66, 93, 66, 93, 120};
    /**
     * Item ids listed in the shop panel (createTabPanel with any mode other than 0). A -1 entry is
     * an empty cell: loadIconsByIndex gives it no icon and handleMenuEvent ignores a selection on
     * it.
     */
    static final byte[] slotIndexMap = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    /**
     * Equipment slot table. findValidTypeIndex returns the position of an item's group, as
     * computed by segmentAt, in this list, and that position is the equipment slot. An item whose
     * group is not listed is consumed when used instead of being equipped.
     */
    static final byte[] validItemTypes = {3, 1, 2, 4, 5, 6, 7};
    /**
     * Loot tables used by grantRewards. Each drop picks one id uniformly from one list, and the
     * list chosen decides which grade the item may get: 1 for this list, then 2, 3 and 4 for the
     * three lists below.
     */
    byte[] commonItems = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    byte[] uncommonItems = {11, 14, 18, 19, 24, 29, 33};
    byte[] rareItems = {9, 12, 15, 20, 25, 30, 34};
    byte[] epicItems = {21, 31};
    static byte[] progressFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Variable bytes kept in record 2 of the store "SCENE" plus roleId. Script variable i is
     * stored at index i-20, so only variables at position 20 and later are persisted, and at most
     * 30 of them fit.
     */
    static byte[] flags = new byte[30];
    /**
     * Names for the 14 travel destinations. openSceneSelect shows a name only when the matching
     * byte of the role's scene flags is 1 and shows a not-reached label otherwise.
     */
    static final String[] sceneLabels = {"皇极村", "皇极村外", "炙炎窟",
            "神木林", "雷鸣泽", "雷鸣泽", "玄冰洞",
            "天之极", "天之极", "阴阳村", "残虎洞", "神界",
            "地之极", "暗之极"};
    int sceneIndex;
    public static int[] roleLevels = new int[3];
    public static int roleCount;
    String[] roleNames = new String[3];
    String[][] roleStats = new String[3][10];
    String[][] roleItems = new String[3][10];
    String[][] roleSkills = new String[3][10];
    static final byte OP_0 = 0;
    static final byte OP_1 = 1;
    static final byte OP_2 = 2;
    static final byte OP_3 = 3;
    static final byte OP_4 = 4;
    static final byte OP_5 = 5;
    static final byte OP_6 = 6;
    static final byte OP_7 = 7;
    static final byte OP_8 = 8;
    static final byte OP_9 = 9;
    static final byte TAG_1 = 1;
    static final byte TAG_5 = 5;
    static final byte TAG_7 = 7;
    static final byte TAG_4 = 4;
    static final byte TAG_6 = 6;
    static final byte TAG_9 = 9;
    static byte pendingOp;
    byte subState;
    byte prevState;
    static final byte CODE_60 = 60;
    static final byte CODE_100 = 100;
    static final byte CODE_101 = 101;
    static final byte CODE_102 = 102;
    static final byte CODE_104 = 104;
    static final byte CODE_99 = 99;
    static final byte CODE_11 = 11;
    static final byte CODE_12 = 12;
    static final byte CODE_13 = 13;
    static final byte CODE_14 = 14;
    static final byte CODE_16 = 16;
    static final byte CODE_17 = 17;
    static final byte CODE_18 = 18;
    static final byte CODE_24 = 24;
    static final byte CODE_28 = 28;
    static final byte CODE_36 = 36;
    static final byte CODE_37 = 37;
    static final byte CODE_38 = 38;
    static final byte CODE_39 = 39;
    static final byte CODE_40 = 40;
    static final byte CODE_41 = 41;
    static final byte CODE_42 = 42;
    static final byte CODE_43 = 43;
    static final byte CODE_44 = 44;
    static final byte CODE_45 = 45;
    static final byte CODE_46 = 46;
    static final byte CODE_47 = 47;
    static final byte CODE_48 = 48;
    static final byte CODE_49 = 49;
    static final byte CODE_50 = 50;
    static final byte CODE_51 = 51;
    static final byte CODE_52 = 52;
    static final byte CODE_53 = 53;
    static final byte CODE_55 = 55;
    static final byte CODE_56 = 56;
    public static boolean musicEnabled;
    public static boolean downHeld;
    public static boolean keyConfirm;
    public static boolean autoPlay;
    public static boolean paused;
    public static boolean inBattle;
    public static boolean inputLocked;
    static final byte UP = 3;
    static final byte DOWN = 1;
    static final byte LEFT = 2;
    static final byte RIGHT = 4;
    static final byte KEY_5 = 5;
    static final byte KEY_6 = 6;
    static final byte KEY_7 = 7;
    static final byte KEY_8 = 8;
    static final int COLOR_RED = 16711680;
    static final int COLOR_BROWN = 12933414;
    static final int COLOR_WHITE = 16777215;
    static final int COLOR_YELLOW = 16776960;
    static final int COLOR_GRAY = 7500402;
    static final int COLOR_BLACK = 0;
    static final int COLOR_DARK_GRAY = 2236962;
    static final int COLOR_BLUE = 255;
    /**
     * Angle codes accepted by drawRotated, which maps each one to a Sprite transform.
     */
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int bufferSize = 16384;
    private Thread loopThread;
    Image[] frames;
    Image logoImage;
    Image backgroundImage;
    Image helpImage;
    Image numberImage;
    public Image[] headImages;
    public Image[] itemImages;
    Image cursorImage;
    Image dialogImage;
    Image arrowImage;
    Image frameImage;
    Image barImage;
    Image hpBarImage;
    Image mpBarImage;
    Image panelImage;
    Image titleImage;
    Image menuImage;
    Image buttonImage;
    Image shadowImage;
    static Image fontImage;
    static Image smallFontImage;
    static Image mapPreview;
    int loadStep;
    // Tile and Map
    byte[] mapData;
    static int[][] savedPositions = new int[3][1];
    static int[][] savedScenes = new int[3][1];
    static int[] savedGold = new int[3];
    static int[] savedExp = new int[3];
    public static int[] shadowTypes = {2, 1, 3, 0, 1, 3, 1, 1, 0};
    int mapWidth;
    int mapHeight;
    int tileSize;
    public static byte[] keyStates = new byte[4];
    public static final int STATUS_BAR_Y = 133;
    public static final int ORIGIN_X = 0;
    public static final int ORIGIN_Y = 0;
    public static final int ANCHOR = 0;
    public static int headerMask = -2063597568;
    byte[] goodsData;
    public static byte[] itemTable;
    public static byte recordSize = 44;
    Image[] spellIcons;
    // actors on the map
    static Vector actorList = new Vector();
    // effect list
    static Vector effectList = new Vector();
    /** 碰撞探测的块间隔 */
    byte collisionDepth = 2;
    int listStart;
    int listEnd;
    String messageText;
    // labels
    String[] labelLines;
    int[] labelIds;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int lineCount;
    int lineIndex;
    /**
     * Number of filled entries in cacheKeys and cacheImages. loadFrames appends at this index and
     * clearCache sets it back to 0.
     */
    static byte cacheCount;
    /**
     * The cache holds at most cacheSize file entries. Each single-element placeholder is replaced
     * in loadFrames.
     */
    static byte cacheSize = 20;
    /**
     * cacheKeys[i] is the file name whose cut frames sit in cacheImages[i]; loadFrames matches
     * names exactly.
     */
    static String[] cacheKeys = new String[GameCanvas2.cacheSize];
    static Image[][] cacheImages = new Image[GameCanvas2.cacheSize][1];
    byte keyMask;
    int scrollTop;
    int scrollMax;
    boolean showCursor;
    boolean showArrow;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    String pendingFile = null;
    int messageTimer;
    String currentFile;
    boolean messageShown;
    String noticeText;
    String currentMap = new String(" ");
    int textOffset;
    boolean textDone;
    int pageCount;
    int pageIndex;
    int pageSize;
    int viewX;
    int viewY;
    /** 横向滚动像素距离*/
    int cameraX;
    /** 纵向滚动像素距离 */
    int cameraY;
    byte direction;
    int animFrame;
    /**
     * Capacity of the spawn request queue that spawnUnits records into.
     */
    int maxSlots = 5;
    /**
     * Instance fields are initialised in the order they are written, so maxSlots must stay above
     * this line; below it, the compiler refuses the forward reference.
     */
    int[] queuedClassIds = new int[maxSlots];
    int[] queuedCounts = new int[maxSlots];
    int queueSize;
    int pendingIndex;
    static byte[] equipData;
    static byte equipRows = 10;
    static byte equipEntrySize = 2;
    static byte itemRows = 10;
    static byte itemEntrySize = 2;
    String[] equipNames;
    String[] equipNotes;
    static byte[] bagData;
    String[] itemNames;
    String[] skillNotes;
    Image[] itemIcons;
    /**
     * Spell selected in the saved game. loadGame copies it into player.spellKind at the end and
     * saveGame writes it back; a new game starts with spell 2.
     */
    public static int savedSpellKind;
    String tipText;
    String[] tipLines;
    boolean showTip;
    public static boolean soundEnabled;
    boolean firstLoad = true;
    boolean gameOver = false;
    boolean autoAdvance = false;
    int selX;
    int selY;
    String prefix = " ";
    String suffix = " ";
    int nameX;
    int nameY;
    /**
     * Stage of the return-point sequence driven by onSceneEnd, markSpot, the 'g' script command
     * and items whose column 0 is 5. -1 means none, 0 means a point is marked at pendingX/pendingY
     * on mapLabel and mapTitle, 1 and 2 follow a jump to /start.s, and 3 makes the next scene end
     * scroll back to the marked cell. It is saved with the game.
     */
    int activeSlot = -1;
    String inputText = "";
    int inputLength;
    static final int INPUT_LIMIT = 30;
    static byte[] skillLevels;
    static byte[] skillData;
    /**
     * Number of equipment slots. equipItems and equipGrades are sized by it, and saveGame and
     * loadGame write and read exactly this many item/grade pairs, so changing it changes the save
     * layout.
     */
    static byte gridCols = 7;
    static byte[] equipItems = new byte[GameCanvas2.gridCols];
    static byte[] equipGrades = new byte[GameCanvas2.gridCols];
    int equipIndex;
    static byte[] skillTable;
    /**
     * Full label of the chosen role row, for example a name followed by a space and its level;
     * roleId is its first space-separated field.
     */
    public static String currentRole = "player";
    int shopIndex;
    int itemIdx;
    int qty;
    IconGrid gameMenu;
    IconGrid menuPanel;
    IconGrid menuSub;
    IconGrid skillPanel;
    IconGrid shopPanel;
    IconGrid menu;
    IconGrid equipPanel;
    IconGrid messageBox;
    IconGrid bagMenu;
    IconGrid dialogBox;
    IconGrid messageGrid;
    IconGrid iconGrid;
    IconGrid itemPanel;
    IconGrid extraPanel;
    IconGrid travelMenu;
    IconGrid skillGrid;
    IconGrid roleMenu;
    IconGrid settingsPanel;
    IconGrid connectionMenu;
    public static final byte PAGE_3 = 3;
    public static final byte PAGE_4 = 4;
    public static final byte PAGE_5 = 5;
    int pageIdx;
    int tabGap;
    static String[] helpLines;
    /**
     * True when the bag screen was opened from the character menu, so closing it returns there.
     * openShop sets it false, so closing the shop returns straight to play.
     */
    boolean fromPause = true;
    String helpText;
    private static int frameIndex;
    public int entryIndex;
    private static Vector messageQueue;
    public static Vector chatList;
    /** 当前屏幕所属状态 */
    public static int gameState;
    String errMsg;
    public boolean needsRedraw = true;
    boolean loading;
    boolean canSave = true;
    public int lastRow;
    public int lastColumn;
    int timeoutTicks;
    long startTime;
    long lastTime;
    int elapsed;
    boolean connecting = false;
    boolean cancelled = false;
    String requestUrl;
    String responseText;
    String postData = "";
    int retryCount;
    Image loadingImage;
    Image[] borderImages;
    IconGrid confirmMenu;
    IconGrid yesNoMenu;
    byte yesNoIndex = 0;
    String[] yesNoItems = {"是", "否"};
    int confirmIndex = 0;
    long pauseStart;
    long pauseTime;
    MusicPlayer audio;
    int volume;
    int track;
    Image forumImage;
    String forumText;
    String[] forumLines;
    int forumPageCount;
    int forumLine;
    Image[] animFrames;
    boolean forumLoaded;
    int step = 1;
    int scrollStart;
    int scrollEnd;
    public byte keyHeld = 0;
    Command exitCommand = new Command("退出", Command.BACK, 0);
    Command okCommand = new Command("确定", Command.OK, 0);
    String passCode = "goodluck";
    TextField codeField;
    byte codeTries;
	static String serverURL = "http://10.0.0.172:80/jhxq/RC?"; 
    static String bakServerURL = "http://game.example:8080/jhxq/RC?";
	
	Command sendCmd= new Command("发送",Command.OK,0);
    Command nextCmd= new Command("下一页",Command.OK,0);
    Command prevCmd= new Command("上一页",Command.OK,0);

    TextField nameField;
    byte serverUseIndex = 0;
    static byte method = 0;

    IconGrid btnPanel2;
    int forumPage = 0;
    Downloader connection;
    
    
    Command backCmd = new Command("返回", Command.BACK, 0);
    Command okCmd = new Command("确定", Command.OK, 0);
    
    /**
     * Item ids grouped by kind: ids 0-6 are group 0, 7-9 group 1, 10-12 group 2 and so on up to id
     * 34. segmentAt turns an id into its group by adding these lengths.
     */
    static final int[] segmentLengths = { 7,3,3,3,6,4,6,3};
    
    /**
     * Screen rectangle of each of the seven equipment cells, indexed like equipItems;
     * createEquipGrid passes the four arrays to setCellBounds.
     */
    static final int[] equipCellX = { 32, 48, 67, 32, 49, 65, 50 };
    static final int[] equipCellY = { 58, 42, 61, 91, 76, 97, 123 };
    static final int[] equipCellWidths = { 13, 15, 14, 14, 17, 16, 15 };
    static final int[] equipCellHeights = { 13, 15, 14, 19, 19, 16, 15 };

    static final byte[] itemIds = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    
	static final byte ME = 7;
    
    /**
     * Current screen; run, keyPressed and paint all switch on it. For example 100 loads resources,
     * 101 is the title, 104 the main menu, 11 play, 13 loading, 14 a timed message, 60 the
     * purchase prompt, and -1 ends the frame loop and exits.
     */
    static byte screenState;
    /**
     * Screen that restoreState and the forms' Back command return to. hideNotify stores the
     * current screen here unless it is the pause screen 52.
     */
    byte savedState;
    
    final static byte MAX_MP = 56;
    
    public static boolean upHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean actionKey;
    
    private Thread thread;
    /**
     * Minimum length of one frame of run in milliseconds; the timed message also counts elapsed
     * time in steps of this value.
     */
    public static int frameDelay;
    
    // resource loader
    static ResourceLoader mainLoader;
    static ResourceLoader commonLoader;
    static ResourceLoader menuLoader;
    static ResourceLoader roLoader;
    
    Image extraImage;
    /** 样板图层 */
    Image background2;
    Image bubbleImage;
    Image adImage;
    int barHeight;
    /**
     * Highlighted main menu entry, 0 to 3. The up and down keys wrap it and paint draws the
     * matching label and cursor frame.
     */
    int mainMenuIndex;
    /**
     * Only values 0 and 2 let state 102 tick its panel, take keys and paint the scrolling text.
     */
    int instructionMode;
    
    /**
     * Settings kept as record 1 of the store "STST": [0] music, [1] sound effects, [2] auto
     * advance, [3] hints, each 1 for on and 0 for off.
     */
    public static byte[] storage = new byte[4];
    // characters
    static Unit player;
    static Vector units = new Vector();
    static Vector effects = new Vector();
    /**
     * Frames run since start. State 100 uses frames 1, 18, 36 and 50 to spread loading; play
     * regenerates mana every 8 frames and stamina every 6.
     */
    int frameCount;
    int hintT;
    /**
     * Role list entries that survive removeEntry; they are written back into a freshly created
     * "RLS" store.
     */
    String savedNames[];
    /**
     * Bag slot item ids, with -1 for an empty slot. bagGrades holds the item's grade (1 to 4,
     * 0 for none) at the same index.
     */
    static byte[] bagItems;
    static byte[] bagGrades;
    
    IconGrid messagePanel;
    IconGrid popupPanel;
    IconGrid instructionPanel;
    /**
     * How long the current message stays, in milliseconds. run adds frameDelay to
     * messagePanelFrameCount each frame in state 14 and closes the message once the sum reaches
     * this.
     */
    int messageDuration;
    int messagePanelFrameCount;
    /**
     * Set while runScript steps the script queue itself, so that run does not step the same queue
     * at the same time.
     */
    boolean loadingFlag;
    /**
     * Cursor frames of the main menu. They are non-null only between reloadAssets and entering the
     * game, and the music code uses that to choose track 0 (menus) over track 1 (play).
     */
    Image[] frameImages;
    Image[] numberFrames;
    Command exitCmd = new Command("退出", Command.BACK, 0);
    Command confirmCmd = new Command("确定", Command.OK, 0);
    /**
     * Player code entered on the onPause form and stored in "TJR"; it is appended to the purchase
     * text message. When loadUserName finds no stored code it stays empty and reloadAssets shows
     * the form.
     */
    String keySuffix = "goodluck";
    TextField passwordField;

    /**
     * Reads the settings record, opens co.pak as imageLoader and oe.pak as mainLoader, loads the
     * first images and the frames of enemy kinds 0-3 and 5 (kind 4 is loaded by loadGame), and
     * starts the frame thread in screen state 100. The Downloader reports back to this canvas
     * through setListener.
     */
    public GameCanvas2() {
        connection = new Downloader();
        connection.setListener(this);
        try {
            // Record 1 of "STST" holds the four setting bytes; on first run the store is empty and
            // the record is created with the defaults.
            RecordStore rs = RecordStore.openRecordStore("STST", true);
            if (rs.getNumRecords() > 0) {
                storage = rs.getRecord(1);
            } else {
                // defaults: music, sound and hints on, auto advance off
                storage[0] = storage[1] = storage[2] = storage[3] = 1;
                storage[2] = 0;
                rs.addRecord(storage, 0, storage.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {}
        // co.pak stays open for the whole run; oe.pak, held in mainLoader, is replaced whenever
        // loadMap opens a map pack and reopened by reloadAssets.
        imageLoader = new ResourceLoader("/co.pak", true);
        audio = new MusicPlayer();
        mainLoader = new ResourceLoader("/oe.pak", true);
        backgroundImage = mainLoader.loadImage("/m.png");
        // Item icons, 16x16 each, indexed by item id; loadIconsByIndex takes bag, shop and
        // equipment icons from here.
        frames = splitImage(mainLoader.loadImage("/a.png"), 16, 16);
        if (frames[3] != null) {}
        background2 = mainLoader.loadImage("/bar.png");
        arrowImage = mainLoader.loadImage("/bb1.png");
        barHeight = background2.getHeight();
        // Each kind is cut once and cached by file name. All kinds but m4 get three rotated copies
        // of every frame as well (see loadFrames).
        EnemyWave.frameCache[0] = loadFrames(imageLoader, "/m2.png", EnemyWave.frameWidths[0], EnemyWave.frameHeights[0], true, false);
        EnemyWave.frameCache[1] = loadFrames(imageLoader, "/m3.png", EnemyWave.frameWidths[1], EnemyWave.frameHeights[1], true, false);
        EnemyWave.frameCache[2] = loadFrames(imageLoader, "/m4.png", EnemyWave.frameWidths[2], EnemyWave.frameHeights[2], false, false);
        EnemyWave.frameCache[3] = loadFrames(imageLoader, "/m5.png", EnemyWave.frameWidths[3], EnemyWave.frameHeights[3], true, false);
        EnemyWave.frameCache[5] = loadFrames(imageLoader, "/m7.png", EnemyWave.frameWidths[5], EnemyWave.frameHeights[5], true, false);
        buttonImages = splitImage(mainLoader.loadImage("/nu.png"), 32, 32);
        numberImage = imageLoader.loadImage("/num.png");
        random = new Random();
        // State 100 spreads the remaining loading over the first 50 frames of run and then enters
        // the title.
        screenState = 100;
        frameDelay = 80;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Stores the music setting and starts or stops playback. Track 0 plays while the menu images
     * (frameImages) are loaded and track 1 otherwise; the setting is then saved.
     */
    public void setMusicEnabled(boolean val)
    {
       if(val)
       {
    	 storage[0]=1;
    	 if (frameImages != null)
         	audio.playTrack(0);
         else
         	audio.playTrack(1);
       }
       else{
    	 storage[0]=0;
    	  if(frameImages!=null)
       	audio.stopPlayer(0);
         else
         	audio.stopPlayer(1);
      }
    saveSettings();
    }

    /**
     * Stores the sound-effect setting in storage[1] and in sfxEnabled, which paint checks before
     * drawing effect shadows, then saves the settings.
     */
    public void setSfxEnabled(boolean val) {

        if(val)
        {
           storage[1]=1;     
           sfxEnabled = true;
        }
          else{
          storage[1]=0;  
          sfxEnabled = false;
         }
    
      saveSettings();
    }

    /**
     * Stores the auto-advance setting in storage[2] and in autoAdvance, then saves the settings.
     */
    public void setAutoAdvance(boolean val) {
    	if(val){
    	       storage[2]=1;
    	       autoAdvance = true;
    	}
    	else
    	{
    	   storage[2]=0;
    	   autoAdvance = false;
    	}
        saveSettings();
    }

    /**
     * Stores the hint setting in storage[3] only and saves it.
     */
    public void setHintsEnabled(boolean val) {
    	
    	if(val)
    	  storage[3]=1;
    	else
    	storage[3]=0 ;
        saveSettings();
    }

    /**
     * Overwrites record 1 of "STST" with the four setting bytes. The record must exist already,
     * which the constructor makes sure of; any failure is dropped and the change is kept in memory
     * only.
     */
    private void saveSettings() {
    try {    
           RecordStore rs  = RecordStore.openRecordStore("STST",true);   
           rs.setRecord(1,storage, 0,storage.length);
           rs.closeRecordStore();
           }
       catch (Exception e) {      
        }
    } 
   
    /**
     * Runs when the canvas is hidden, for example by one of this class's forms or by an incoming
     * call. It remembers the current screen, releases all held movement keys and switches play to
     * the game menu and the title screens to the pause screen.
     */
    protected void hideNotify() {
    	// While menuSub is set nothing is remembered or changed.
    	if(menuSub!=null)
    	   return;
    	// 52 is the pause screen itself; keeping it out of savedState lets restoreState leave the
    	// pause screen instead of returning to it.
    	if(screenState!=52)
    	savedState = screenState;
    	   
        actionKey = false; 
        rightHeld = false; 
        leftHeld = false; 
        downHeld = false; 
        upHeld = false; 
        // Hiding during play opens the game menu (state 18) underneath. savedState already holds
        // 11, and the forms' Back and Send handlers drop gameMenu again when they return to play.
        if (screenState == 11) {
            openGameMenu();
        }
        // Title and main menu switch to the pause screen, whose left soft key calls restoreState.
        if( screenState == 101||screenState ==104){
        	screenState = 52;
        }
        if(screenState == 104||screenState == 101)
        {
        if(storage[0]==1)
        audio.playTrack(0);
        }
        else
        {
        if(screenState == 11){
	        if(storage[0]==1)
	        audio.playTrack(1);
        }
        }
        repaintScreen();
    }

    /**
     * Runs when the canvas becomes visible again: restarts the menu or play music for the current
     * screen when music is on, then repaints.
     */
    protected void showNotify() {
    	if(screenState == 104||screenState == 101)
        {
        if(storage[0]==1)
        audio.playTrack(0);
        }
        else
        {
        if(screenState == 11){
	        if(storage[0]==1)
	        audio.playTrack(1);
        }
        }
        repaintScreen();
    }

    /**
     * Returns to the screen remembered in savedState, used by the pause screen's left soft key.
     */
    public void restoreState(){
    	screenState= savedState;
    	if(storage[0]==1) {}
        repaintScreen();

    }

    /**
     * Handles the commands of every form this canvas shows: forum post and read forms, the
     * new-role form and the player-code form. Each branch that goes back to the game calls
     * App.display.setCurrent(this), which makes showNotify run.
     */
    public void commandAction(Command cmd,Displayable d) {
    	// Back from a forum or new-role form: the menus opened under the form are dropped and the
    	// remembered screen is restored.
    	if(cmd == backCommand){
    		App.display.setCurrent(this);
	    	forumMenu=null;
	        gameMenu=null;
	    	// The forum forms are opened from play and the new-role form from the role list;
	    	// hideNotify kept that screen.
	    	screenState = savedState;
	    	System.out.println("backCmd");
	    	if(storage[0]==1)
	        audio.playTrack(1);
    	}
    	else if(cmd == sendCommand){
        	// Both fields must hold text after trimming; otherwise an alert asks for complete
        	// content and the form stays up.
        	if(nameField.getString()==null||contentField.getString() == null)
        	{
        		App.showAlert("注意","请将内容填写完整！",null,AlertType.WARNING);
        	} 
        	else if(nameField.getString().trim().length()>0 &&contentField.getString().trim().length()>0)
        	{
        		sendChatMessage(nameField.getString(),contentField.getString());
	        	App.display.setCurrent(this);
	        	// the game menu that hideNotify opened under the form is dropped, as Back does
	        	gameMenu = null;
	        	screenState = 11;

	            if(storage[0]==1)
	            audio.playTrack(1);
        	}
        	else
        	{
        		App.showAlert("注意","请将内容填写完整！",null,AlertType.WARNING);
        	}
    	System.out.println("sendCmd");
        }
    	else if(cmd == nextPageCommand){

	    	// forumPage starts at 0 and the request asks for page forumPage+1, so the first
	    	// next-page press after the forum opens fetches page 2. The reply reaches onStatus as
	    	// FETCH_READ, which shows it in a new form.
	    	forumPage = forumPage+1;
    		fetchMode = FETCH_READ;
    		if(serverIndex == 0)
    			connection.download((serverUrl+"c=getMSG&j="+5+"&type="+0+"&rc="+5+"&page="+(forumPage+1)).trim());
    		else
    			connection.download((backupServerUrl+"c=getMSG&j="+5+"&type="+0+"&rc="+5+"&page="+(forumPage+1)).trim());
        System.out.println("nextCmd");
        screenState = 11;
        }
    	else if(cmd == prevPageCommand){
	    	
	    	// Same request as next page, for the page one lower.
	    	forumPage = forumPage -1 ;
    		fetchMode = FETCH_READ;
    		if(serverIndex == 0)
    			connection.download((serverUrl+"c=getMSG&j="+5+"&type="+0+"&rc="+5+"&page="+(forumPage+1)).trim());
    		else
    			connection.download((backupServerUrl+"c=getMSG&j="+5+"&type="+0+"&rc="+5+"&page="+(forumPage+1)).trim());
        System.out.println("prevCmd");
        screenState = 11;
        }
    	else if(cmd==okCommand){
        	// Creates a role from the new-role form. A blank name is ignored. A name equal to the
        	// first space-separated field of an existing entry makes the method return with the
        	// form still shown. Otherwise the name is appended to "RLS" and the role list is
        	// rebuilt before the canvas returns.
        	String text = inputField.getString();
        	if(text.trim().length()<=0 )
        	{
                return;
        	}
        	try
        	{
    			String entry = null;
        		RecordStore rs = null;
        		rs = RecordStore.openRecordStore("RLS",true);
        		// a role with this name already exists
        		for (int i = 1; i<=rs.getNumRecords();i++)
            	{
    	            byte []bs = rs.getRecord(i);  
    	            ByteArrayInputStream bais = new ByteArrayInputStream(bs);
    	            DataInputStream dis = new DataInputStream(bais);
    	            entry = dis.readUTF();
    	            dis.close();
    	            bais.close();
    	            if(splitField(entry,1," ").equals(text))
    	            {
    	            	rs.closeRecordStore();
		        		return;
    	            }
            	}
        		rs.closeRecordStore();
        	}
    		catch(Exception e)
    		{

    		}
    		// Also reached when "RLS" could not be read, because that exception is dropped.
    		saveRecord(text,false,0);
    		showRoleSelect();
    		App.display.setCurrent(this);
    		return;
    	}
    	else if(cmd==confirmCommand){
        	// A code shorter than 4 characters after trimming leaves the form open; a longer one
        	// is stored and the canvas returns.
        	if(passwordField.getString().trim().length()>=4)
        	{
        	    keySuffix = passwordField.getString();
	            saveUserName();
	    	    App.display.setCurrent(this);
        	}
    	}
    	else if(cmd==exitCommand){
    		// With a stored code the form just closes; with none the application exits.
    		if(keySuffix!=""){
    			App.display.setCurrent(this);
    		}
    		else{
    		 App.exit();
    	    }
    	}
    }

    /**
     * Replaces every "RLS" entry whose first space-separated field equals oldName with the string
     * name, keeping its record id. saveGame uses it to relabel a role as its id, a space and its
     * level.
     */
    public void renameRecord(String name,String oldName){
    	try
		{
    		RecordStore rs = null;
    		rs = RecordStore.openRecordStore("RLS",true);
    		if(rs.getNumRecords()>0){
    			 int count = rs.getNumRecords();
    			 String entries[]= new String[count];
    			 ByteArrayInputStream bais = null;
 	            DataInputStream dis = null;
 	          byte []bs;
    			// All entries are read before any is rewritten.
    			for (int i = 0; i<count;i++)
        		{
	    			bs = rs.getRecord(i+1);  
		            bais = new ByteArrayInputStream(bs);
		            dis = new DataInputStream(bais);
		            entries[i] = dis.readUTF();
        		}
    			dis.close();
	            bais.close();	            
				ByteArrayOutputStream baos = null;
				DataOutputStream dos = null;
    			for(int i = 0; i <count;i++){
        			// Only the first field is compared, so an entry that already carries a level
        			// suffix still matches its bare id.
        			if(splitField(entries[i],1,  " ").equals(oldName))
        			{
        			baos = new ByteArrayOutputStream();  
  	                dos = new DataOutputStream(baos);

         			    dos.writeUTF(name);    			
         			    byte b[] = baos.toByteArray();
         			    rs.setRecord(i+1,b,0,b.length);
        			}
    			}
    			dos.close();
	            baos.close();
    		}	
    		rs.closeRecordStore();
		}
		catch(Exception e)
		{
		}
    }

    /**
     * Writes name as one UTF string record in "RLS".
     */
    public void saveRecord(String name, boolean overwrite,int recordId){
	    	try{
		       ByteArrayOutputStream baos = new ByteArrayOutputStream();
	           DataOutputStream dos = new DataOutputStream(baos); 
	    	   RecordStore rs = null;
	            rs = RecordStore.openRecordStore("RLS",true);
	            dos.writeUTF(name);
	    		byte b[] = baos.toByteArray();
			    // A new entry is appended; with overwrite the record with ID recordId is
			    // overwritten instead.
			    if(!overwrite)
				    rs.addRecord(b,0,b.length);
				else			    	
				   rs.setRecord(recordId,b,0,b.length);
				rs.closeRecordStore();
			    dos.close();
	            baos.close();
	    	} catch(Exception e) {     
	    	}
    }

    /**
     * Deletes a role: its "RLS" entry, its scene store "SCENE" plus name and its save store "ROLE"
     * plus name. Each step has its own try block, so a failure in one does not stop the others.
     */
    public void removeEntry(String roleName){
    	int keptCount=0;
    	byte []bs;
    	ByteArrayInputStream bais = null;
		DataInputStream dis = null;
    	String entry = null;
    	try
    	{
    		RecordStore  rs = null;
    		rs = RecordStore.openRecordStore("RLS",true);
    		int count = rs.getNumRecords();
        	if(count<=0){
          	rs.closeRecordStore();
    		return;
            }
    		// The role being removed is expected to match exactly one entry, leaving count-1
    		// names.
    		savedNames = new String[count-1];
            for (int i = 0; i<count;i++)
        	{
	            bs = rs.getRecord(i+1);  
	            bais = new ByteArrayInputStream(bs);
	            dis = new DataInputStream(bais);
	            entry = dis.readUTF();
	            dis.close();
	            bais.close();
	            if( !splitField(entry,1," ").equals(roleName))
	            {	
	            	savedNames[keptCount] = entry;
	            	keptCount++;
	            }
        	}
            rs.closeRecordStore();
            // Deleting the whole store and adding the survivors back numbers them 1, 2, 3...
            // again, which the loops that read record ids 1 to count depend on.
            RecordStore.deleteRecordStore("RLS");
    	}
		catch(Exception e)
		{
		}	
    	// The store is created empty if missing, in which case it is only closed; otherwise its
    	// record is removed and the store deleted.
    	try{
        	RecordStore  rs = null;     	
            rs = RecordStore.openRecordStore("SCENE"+roleName,true);
            if(rs.getNumRecords()<=0){
            	rs.closeRecordStore(); 
            }
            else
            {
            rs.deleteRecord(1);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("SCENE"+roleName);
            }
        }
        catch(Exception e){}
    	try
    	{
    	// Opening with create first makes sure deleteRecordStore has a store to delete.
    	RecordStore.openRecordStore("ROLE"+roleName,true).closeRecordStore();
        RecordStore.deleteRecordStore("ROLE"+roleName);
    	}
		catch(Exception e)
		{
		}
		// rewrite the remaining role names
		try{
	        // The survivors are appended in their old order, so their relative order in the role
	        // list is kept.
	        RecordStore  rs = null;
	        rs = RecordStore.openRecordStore("RLS",true);
		    for (int i = 0; i<savedNames.length;i++)
		    {
		       ByteArrayOutputStream baos = new ByteArrayOutputStream();
	           DataOutputStream dos = new DataOutputStream(baos); 
	           dos.writeUTF(savedNames[i]);
	    	   byte b[] = baos.toByteArray();
	    	   rs.addRecord(b,0,b.length);
		       dos.close();
	           baos.close();
            }
        	rs.closeRecordStore();   
		 } catch(Exception e) {     
    	}
    }

      /**
       * Loads the title and main menu images and enters the title screen 101. The first call
       * reuses the oe.pak loader the constructor opened; later calls, from clearScene after a map
       * pack replaced mainLoader, open it again. Images still held are not reloaded. With no
       * stored player code the code form is shown, and menu music starts when music is on.
       */
      public void reloadAssets(){
        if(!firstLoad)
      		   mainLoader = new ResourceLoader("/oe.pak", true);
      	  else
      	  {
      		  firstLoad = false;
      	  }
        backgroundImage = mainLoader.loadImage("/m.png");
        frameImages = splitImage(mainLoader.loadImage("/zi.png"), 44, 45);
        if(frames==null)
        frames = splitImage(mainLoader.loadImage("/a.png"), 16, 16);
        if(background2==null)
        background2 = mainLoader.loadImage("/bar.png");
        if(arrowImage==null)
        arrowImage = mainLoader.loadImage("/bb1.png");
        if(adImage==null)
        adImage = mainLoader.loadImage("/ad.png");
        if(borderImages==null)
        borderImages = splitImage(mainLoader.loadImage("/r.png"), 8, 8);
        mainMenuIndex = 0;
        screenState = 101;
        loadUserName();
        if(keySuffix=="")
         onPause();
        if(storage[0]==1)
        audio.playTrack(0);
        }

    /**
     * Frame loop on its own thread. Each frame steps one script line unless runScript is already
     * doing so, updates the current screen, repaints, and yields until frameDelay milliseconds
     * have passed since the frame began. Setting screenState to -1 ends the loop and exits the
     * application.
     */
    public void run(){
       while (screenState != -1){
       	long time = System.currentTimeMillis();
            if(!loadingFlag)
            	processNextMessage();

            frameCount++;
            hintTimer++;
            switch (screenState) {
        	// Play: applies held keys, regenerates mana by level+1 every 8 frames and stamina by a
        	// tenth of the maximum plus 1 every 6 frames, updates effects and moves the enemies
        	// that are on screen.
        	case 11:{
        		updateKeys();
        		if(frameCount % 8 == 0)
        			restoreMana(player.level + 1);
        		if(frameCount % 6 == 0)
        			restoreStamina(player.maxStamina / 10 + 1);
        		for(int i = 0; i < effectList.size(); i++){
        			EnemyWave effect = (EnemyWave) effectList.elementAt(i);
        			// A finished effect is removed; the element that moves into its index is
        			// updated on the next frame.
        			if(effect.finished){
        				effectList.removeElementAt(i);
        				System.gc();
        			}
        			else
        				effect.update();
        		}
        		// element 0 is skipped
        		for(int i = 1; i < actorList.size(); i++){
        			Unit unit = (Unit) actorList.elementAt(i);
        			if(isOnScreen(unit))
        				moveEnemy(unit);
        		}
        	}break;
        	// Timed message: elapsed time is counted in frameDelay steps until messageDuration is
        	// reached, then the message closes.
        	case 14:{
        		 messagePanelFrameCount = messagePanelFrameCount+frameDelay;
        		 // The Downloader's thread shows messages too, so a message can be closed by
        		 // another thread between this state check and the tick (paint checks it too).
        		 if(messageBox != null)
        		 messageBox.tick();
        		 if(messagePanelFrameCount>=messageDuration)
        		 {
	        		 finishMessage();
        		 }
        	}break;
			// State 45 only sleeps two seconds per frame.
			case 45:{
				try{
				Thread.sleep(2000L);
		        }
		       catch(Exception e){
		       }
			}break;
		    case 100:{
		    	// resources are loaded over several frames
		    	if(frameCount == 1){
		    		menuLoader = new ResourceLoader("/ma.pak", true);
		    		loadingImage = menuLoader.loadImage("/mo.png");
		    		break;
		    	}
		    	// Each splash image stays on screen between these checkpoints; at 80 ms or more
		    	// per frame, frame 18 comes at least 1.36 s after frame 1.
		    	if(frameCount == 18){
		    		loadingImage = menuLoader.loadImage("/sp.png");
		    		spellIcons = splitImage(imageLoader.loadImage("/mf.png"), 16, 16);
		    		break;
		    	}
		    	if(frameCount == 36){
		    		loadingImage = menuLoader.loadImage("/m8.png");
		    		break;
		    	}
		    	// Frame 50 releases the splash loader and moves on to the title through
		    	// reloadAssets.
		    	if(frameCount == 50){
		    		loadingImage = null;
		    		menuLoader = null;
		    		reloadAssets();
		    	}
		    }break;
		    // The help and about text only scroll in instruction modes 0 and 2.
		    case 102:
		    {       
            	if(instructionMode!=2 && instructionMode!=0)
            	   break;
            	alertPanel.tick();
	        } break;
			default:
				break;			
			}

           if(screenState != -1)
           repaintScreen();
           // Yields instead of sleeping, so a frame that already took longer than frameDelay lets
           // the next one start at once.
           while(System.currentTimeMillis() - time < frameDelay) 
               Thread.yield();
       }
       
        if(screenState == -1){
	     App.exit();
        }
    }
    
	/**
	 * Draws img by its top-left corner and skips null images, so callers can pass images that are
	 * not loaded.
	 */
	public void drawIcon(Graphics g, Image img, int x, int y) {
		if (img != null) {
			g.drawImage(img, x, y, anchorTopLeft);
		} 		
	}
	
	/**
	 * Draws a transformed copy of img. ROTATE_90 uses TRANS_ROT270 and ROTATE_270 uses
	 * TRANS_ROT90, so the angle turns the other way from the Sprite constants; any other angle
	 * draws the image unchanged. A new image is made on every call.
	 */
	public void drawRotated(Graphics g, Image img, int x, int y, int angle) {
		
		int transform = Sprite.TRANS_NONE;
		switch (angle) {
			
			case ROTATE_90: transform = Sprite.TRANS_ROT270;
			break;
			
			case ROTATE_180: transform = Sprite.TRANS_ROT180;
			break;
			
			case ROTATE_270: transform = Sprite.TRANS_ROT90;
			break;
			
			case FLIP_HORIZONTAL: transform = Sprite.TRANS_MIRROR;
			break;
			
			default:
			break;
		}
		
	    g.drawImage(Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), transform), x, y, anchorTopLeft);
	}
		
	/**
	 * Returns the group of item id idx by adding segmentLengths until the running total passes
	 * idx. For id 8 the total is 7 after group 0 and 10 after group 1, so the result is 1. Ids of
	 * 35 and above return -1.
	 */
	public int segmentAt(int idx) {
		int i = 0, l = segmentLengths.length;
		for (int a = 0; a < l; a ++ ) {
			i += segmentLengths[a];
			if (i > idx) {
				return a;
			} 
		}
		return -1;
	}
	
	/**
	 * Builds a 5-column, 3-row grid of 17-pixel item cells: the bag in the right half of the
	 * screen, or the shop list 62 pixels left of centre.
	 */
	private IconGrid createTabPanel(int mode) {
		IconGrid g;
		if (mode == 0) {
			// Mode 0 shows the bag with its grades; any other value shows the fixed slotIndexMap
			// list.
			g = new IconGrid(loadIconsByIndex(bagItems), screenWidth/2 + 2, 30, 5, 3);
			g.grades = bagGrades;
		}
		else {
			g = new IconGrid(loadIconsByIndex(slotIndexMap), screenWidth/2 - 62, 30, 5, 3);	
		}
		
		g.cellWidth = 17;
		g.cellHeight = 17;
		g.inflate = 1;
		g.drawFrame = false;
		g.autoHCenter = false;

		g.show();
		
		g.stopAtEdges = true;
		g.reset();
		return g;
	}
	
	/**
	 * Builds the seven equipment cells at the fixed rectangles of equipCellX, equipCellY,
	 * equipCellWidths and equipCellHeights, with equipGrades giving each cell its grade.
	 */
	private IconGrid createEquipGrid() {
		IconGrid g = new IconGrid(loadIconsByIndex(equipItems), 0, 0, gridCols, 1);
		g.grades = equipGrades;
		g.setCellBounds(equipCellX, equipCellY, equipCellWidths, equipCellHeights);
		g.drawFrame = false;
		g.autoHCenter = false;
		g.setVisible(true);
		g.stopAtEdges = true;
		g.blinking = true;
		g.reset();
		return g;
	}
	
	/**
	 * Returns one icon per entry, taken from frames by item id; negative entries (empty slots)
	 * stay null.
	 */
	private Image[] loadIconsByIndex(byte[] idx) {
		int l = idx.length;
		Image[] icons = new Image[l];
		for (int a = 0; a < l; a ++ ) {
			if(frames[6]==null)
				System.out.println("uuuuuuuuuuuuuuu");
			if (idx[ a ] >= 0) {
				icons[a] = frames[idx[a]];
			}
		}
		return icons;
	}
	
	/**
	 * Draws text four times in outlineColor, one pixel left, right, up and down, then once in
	 * textColor on top, giving a one-pixel outline.
	 */
	public void drawOutlinedText(Graphics g, String text, int offsetX, int y, int outlineColor, int textColor) {
		g.setColor(outlineColor);
		g.drawString(text, offsetX - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, offsetX + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, offsetX, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(text, offsetX, y + 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(textColor);
		g.drawString(text, offsetX, y, Graphics.TOP | Graphics.LEFT); 
	}
	
	/**
	 * Splits str into lines as if every character were 18 pixels wide: a line ends once its
	 * running width reaches boundary, or at a newline, which is dropped. With boundary 54 each
	 * line holds two characters, because the third brings the width to 54 and starts the next
	 * line.
	 */
	public static String[] wrapText(String str, int boundary ) {
	    int len = 0;
	    int sl = 0;
	    int numLines = 0;
	    int step = 18;
	    
	    Vector stringVec = new Vector();
	    
	    // The appended newline makes the loop emit the last line.
	    String strToCalc = new StringBuffer().append(str).append('\n').toString();
	    int totalCharsToCalc = strToCalc.length();
	    
	    for (int i = 0; i < totalCharsToCalc; i ++ ) {
	        len += step;
	        
	        if (len >= boundary || strToCalc.charAt(i) == '\n') {
	            stringVec.addElement(new String(strToCalc.substring(sl, i)));
	            
	            sl = i;
	            if (strToCalc.charAt(i) == '\n') {
	                sl ++ ;
	            }  

                numLines ++ ;
	            // the character that starts the next line counts toward it
	            len = strToCalc.charAt(i) == '\n' ? 0 : step;
	        }
	    }
	    
	    int size = stringVec.size();
	    String[] lines = new String[size];
	    for(int i=0;i<size;i++)
	    	lines[i] = (String) stringVec.elementAt(i);
	    
	    return lines;
	}


    // random number generator
    public Random random2;



    static ResourceLoader imageLoader;

    // shared images
    Image selectedSpellIcon;
    Image iconImage2;
    static Image mapBuffer;
    static Image stripBuffer;

    public static byte[] spriteData;
    Image[] tileImages;





    int mapCols;
    /** 地图块宽度*/
    int cellWidth;
    /** 地图块高度*/
    int cellHeight;
    int maxCols;
    int maxRows;
    int readPos;

    String mapName = null;
    String mapFile;
    String currentLabel;

    int lastUnitId;
    int levelAtMapOpen;
    int savedCameraX;
    int savedCameraY;
    int savedMapX;
    int savedMapY;
    int savedPosX;
    int savedPosY;
    byte savedDir;

    int blankTile;

    static byte[] armData;
    String[] itemNotes;

    String[] skillNames;
    String roleId;
    String mapLabel = " ";
    String mapTitle = " ";
    int pendingX;
    int pendingY;


    int expNeeded;
    static byte[] spellLevels;


    private static int scriptLineIndex;
    private static Vector scriptLines;
    public static Vector scriptVariables;

    String currentResource;

    String lastMapName;

    /**
     * Same wrapping as wrapText but each character is measured with smallFont, so lines fit
     * maxWidth pixels of that font. Passing a very large width splits only at newlines, as
     * showMessages does.
     */
    public static String[] wrapText2(String s, int maxWidth) {
        int start = 0, i, count = 0, offset = 0;
        Vector lines = new Vector();

        s = s + '\n';
        int l = s.length();
        for (i = 0; i < l; i++) {
            offset += smallFont.charWidth(s.charAt(i));
            // A line breaks once its running width reaches maxWidth. The character at that point
            // starts the next line, unless it is a newline, which is dropped.
            if (offset >= maxWidth || s.charAt(i) == '\n') {
                lines.addElement(new String(s.substring(start, i)));
                start = i;
                if (s.charAt(i) == '\n') {
                    start++;
                }

                count++;
                offset = s.charAt(i) == '\n' ? 0 : smallFont.charWidth(s.charAt(i));
                continue;

            }
        }

        String[] r = new String[lines.size()];
        for (i = 0; i < r.length; i++) {
            r[i] = (String) lines.elementAt(i);
        }
        return r;
    }

    /**
     * Starts play for the selected role. Script variables are rebuilt from /var.s, the item and
     * skill tables load, the bag and equipment are emptied and spells 0 and 2 learned. With
     * fromSave the save record is read back in the order saveGame wrote it and two script lines
     * are queued to reload its map and script; otherwise /start.s is loaded. The queued lines then
     * run frame by frame from run.
     */
    public void loadGame(boolean fromSave) {
        // The script variables and the script queue start anew with each game, before the save
        // or /start.s is read.
        runScript();
        // Enemy kind 4 is loaded here, after runScript has read /var.s.
        EnemyWave.frameCache[4] = loadFrames(imageLoader, "/m6.png", EnemyWave.frameWidths[4],
                EnemyWave.frameHeights[4], true, false);

        int i;
        // Initialize various resources
        requestScene("");
        // Load sprite data
        spriteData = mainLoader.loadBytes("/x.spr");
        //create player;
        player = new Unit(0, 0);
        // Side 1 marks the player's party; attackTarget and canPlace choose who hits whom and who
        // triggers talk scripts by this value.
        player.side = 1;
        // Initialize experience
        expNeeded = calcExp();

        // arm.g starts with a big-endian 16-bit item count, followed by a 20-byte row per item
        // that getItemStat reads.
        armData = mainLoader.loadBytes("/arm.g");
        int count = (armData[0] << 8) | (armData[1] & 0xFF);
        itemNames = new String[count];
        itemNotes = new String[count];
        // arm.ini holds comma-separated name and note pairs, one pair per item in id order.
        loadIndex("/arm.ini", count, itemNames, itemNotes);

        // The skill table has the same layout: a 16-bit count, then a row per skill read by
        // getSkillStat, with names and notes in sk.ini.
        skillTable = mainLoader.loadBytes("/sk.g");
        count = (skillTable[0] << 8) | (skillTable[1] & 0xFF);
        skillNames = new String[count];
        skillNotes = new String[count];
        loadIndex("/sk.ini", count, skillNames, skillNotes);

        cameraY = 0;
        cameraX = 0;

        activeSlot = -1;
        pendingY = -1;
        pendingX = -1;

        // Sized by the sk.g count. Setting spellLevels[0] and spellLevels[2] below needs a count of
        // at least 3.
        spellLevels = new byte[count];
        // The bag has 30 slots and saveGame writes exactly 30 item/grade pairs.
        bagItems = new byte[30];
        bagGrades = new byte[30];
        for (i = bagItems.length - 1; i >= 0; i--) {
            bagItems[i] = -1;
            bagGrades[i] = 0;
        }
        for (i = equipItems.length - 1; i >= 0; i--) {
            equipItems[i] = -1;
            equipGrades[i] = 0;
        }
        for (i = spellLevels.length - 1; i >= 0; i--) {
            spellLevels[i] = 0;
        }
        spellLevels[0] = 1;
        spellLevels[2] = 1;
        savedSpellKind = 2;
        // Loading screen while the map and script load.
        screenState = 13;

        repaintScreen();
        clearScene();

        if (fromSave) {
            try {
                // Each role's save lives in record 1 of its own store, "ROLE" plus roleId.
                RecordStore recStore = RecordStore.openRecordStore("ROLE" + roleId, true);
                if (recStore.getNumRecords() <= 0) {
                    // With no saved record this returns before spellKind and selectedSpellIcon are
                    // set at the end of the method.
                    gameState = 3;
                    recStore.closeRecordStore();
                    return;
                }
                // gameState 5 keeps run from stepping script lines while the queue is cleared and
                // the save is read.
                gameState = 5;
                scriptLines.removeAllElements();
                currentMap = " ";
                requestScene("");
                repaintScreen();
                byte[] b = recStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                // The save begins with the number of script variable values that follow; they are
                // matched to scriptVariables by position.
                short num = dis.readShort();
                NamedValue r = null;
                for (i = 0; i < num; ++i) {
                    // scriptVariables must already hold at least num entries.
                    r = (NamedValue) scriptVariables.elementAt(i);
                    r.value = dis.readInt();
                }
                // The remaining fields follow saveGame's order exactly; a field added or moved
                // must change in both methods.
                cameraX = dis.readShort();
                cameraY = dis.readShort();
                player.level = dis.readShort();
                player.exp = dis.readInt();
                player.gold = dis.readInt();
                expNeeded = dis.readInt();
                player.curHp = dis.readInt();
                player.maxHp = dis.readInt();
                player.mana = dis.readInt();
                player.maxMana = dis.readInt();
                player.attack = dis.readInt();
                player.defense = dis.readInt();
                player.mapX = dis.readShort();
                player.mapY = dis.readShort();
                player.posX = dis.readShort();
                player.posY = dis.readShort();
                player.direction = dis.readByte();
                player.stamina = dis.readInt();
                player.maxStamina = dis.readInt();
                player.attrPoints = dis.readShort();
                player.skillPoints = dis.readShort();
                player.strength = dis.readShort();
                player.agility = dis.readShort();
                player.vitality = dis.readShort();
                player.energy = dis.readShort();
                player.hitRate = dis.readByte();
                activeSlot = dis.readByte();
                savedSpellKind = dis.readByte();

                for (i = 0; i < spellLevels.length; i++) {
                    spellLevels[i] = dis.readByte();
                }
                for (i = 0; i < bagItems.length; i++) {
                    bagItems[i] = dis.readByte();
                    bagGrades[i] = dis.readByte();
                }
                refreshStats();
                for (i = 0; i < gridCols; i++) {
                    equipItems[i] = dis.readByte();
                    equipGrades[i] = dis.readByte();
                }
                // Strings are stored as a signed length byte followed by their bytes, so each must
                // be under 128 bytes to read back.
                byte[] label = new byte[dis.readByte()];
                dis.read(label);
                currentLabel = new String(label);

                byte[] path2 = new byte[dis.readByte()];
                dis.read(path2);
                String path = new String(path2);

                // onSceneEnd puts these back once the queued script reaches its scene end, while
                // hasSaveData is still true.
                savedCameraX = cameraX;
                savedCameraY = cameraY;
                savedMapX = player.mapX;
                savedMapY = player.mapY;
                savedPosX = player.posX;
                savedPosY = player.posY;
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
                player.rage = dis.readInt();
                System.out.println("role.nuzhi=" + player.rage);
                // The queue now holds only a map load of the saved pack and a jump to the saved
                // script, which run executes once gameState is 3.
                scriptLineIndex = 0;

                addScriptLine('M' + currentLabel);
                addScriptLine('6' + path);

                dis.close();
                bais.close();
                recStore.closeRecordStore();
                recStore = null;
            } catch (Exception e) {
            }
            // Reached after a successful load and after a read error alike.
            gameState = 3;
        } else {
            loadScript(imageLoader, "/start.s");
            gameState = 3;
        }

        // Reached on both paths except a missing save, which returned earlier.
        player.spellKind = savedSpellKind;

        selectedSpellIcon = spellIcons[0];

    }

    /**
     * Fills key and value from comma-separated text: fields alternate key, value, key, value, so
     * field 4 is the second value and field 5 the third key. A field is stored only when a comma
     * ends it.
     */
    private void loadIndex(String fileName, int count, String[] key, String[] value) {
        String s = mainLoader.loadText(fileName);
        int index = 0, start = 0, i;
        int l = s.length();
        for (i = 0; i < l; i++) {
            if (s.charAt(i) == ',') {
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

    /**
     * Writes the role's full state to record 1 of "ROLE" plus roleId in the order loadGame reads
     * it. Any failure is dropped, which leaves the previous record in place.
     */
    public void saveGame() {
        // The role's entry in the role list (RLS) is relabelled with its level before the data is
        // written.
        renameRecord(roleId + " " + player.level + "级", roleId);
        try {
            NamedValue r = null;
            int i, rc;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Only values are written; loadGame assigns them back by position, so /var.s must
            // declare variables in the same order each game.
            dos.writeShort(scriptVariables.size());
            for (i = 0, r = null; i < scriptVariables.size(); i++) {
                r = (NamedValue) scriptVariables.elementAt(i);
                dos.writeInt(r.value);
            }
            dos.writeShort(cameraX);
            dos.writeShort(cameraY);
            dos.writeShort(player.level);
            dos.writeInt(player.exp);
            dos.writeInt(player.gold);
            dos.writeInt(expNeeded);
            dos.writeInt(player.curHp);
            dos.writeInt(player.maxHp);
            dos.writeInt(player.mana);
            dos.writeInt(player.maxMana);
            dos.writeInt(player.attack);
            dos.writeInt(player.defense);
            dos.writeShort(player.mapX);
            dos.writeShort(player.mapY);
            dos.writeShort(player.posX);
            dos.writeShort(player.posY);
            dos.writeByte(player.direction);
            dos.writeInt(player.stamina);
            dos.writeInt(player.maxStamina);
            dos.writeShort(player.attrPoints);
            dos.writeShort(player.skillPoints);
            dos.writeShort(player.strength);
            dos.writeShort(player.agility);
            dos.writeShort(player.vitality);
            dos.writeShort(player.energy);
            dos.writeByte(player.hitRate);
            dos.writeByte(activeSlot);
            dos.writeByte(savedSpellKind);
            for (i = 0, rc = spellLevels.length; i < rc; i++) {
                dos.writeByte(spellLevels[i]);
            }
            for (i = 0, rc = 30; i < rc; i++) {
                dos.writeByte(bagItems[i]);
                dos.writeByte(bagGrades[i]);
            }
            for (i = 0, rc = gridCols; i < rc; i++) {
                dos.writeByte(equipItems[i]);
                dos.writeByte(equipGrades[i]);
            }
            // The map pack and script names are written as a length byte followed by their bytes.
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
            dos.writeInt(player.rage);

            RecordStore recStore = RecordStore.openRecordStore(
                    "ROLE" + roleId, true);

            // Record 1 is overwritten when present, otherwise created.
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

    /**
     * Drops every actor and the frame cache. The old arrays are released and collected before the
     * new empty ones are made.
     */
    public void clearCache() {
        actorList.removeAllElements();
        cacheKeys = null;
        cacheImages = null;
        System.gc();
        cacheKeys = new String[cacheSize];
        cacheImages = new Image[cacheSize][1];
        cacheCount = 0;
    }

    /**
     * Copies the w x h region at (x, y) of src into a new image and makes every pixel equal to
     * ARGB_WHITE fully transparent. The loop is unrolled ten pixels per pass and the remainder
     * follows: with 25 pixels the first loop covers 0-19 and the second 20-24.
     */
    public Image cropImage(Image src, int x, int y, int w, int h) {
        Image cropped = Image.createImage(w, h);
        Graphics g = cropped.getGraphics();
        g.drawImage(src, x * -1, y * -1, Graphics.LEFT | Graphics.TOP);
        g = null;
        System.gc();
        int[] buf = new int[w * h];
        int i = 0;
        cropped.getRGB(buf, 0, w, 0, 0, w, h);
        cropped = null;
        System.gc();
        // make the transparent key color fully transparent, ten pixels per pass
        for (i = 0; i < buf.length / 10 * 10; i++) {
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
            i++;
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
        }

        for (i = buf.length / 10 * 10; i < buf.length; i++) {
            if (buf[i] == ARGB_WHITE) {
                buf[i] = 0;
            }
        }
        return Image.createRGBImage(buf, w, h, true);
    }

    /**
     * Cuts fileName into w x h frames once and caches them by file name; later calls return the
     * cached array and ignore the other arguments. With rotate the array is quadrupled: frames l
     * to 2l-1 use TRANS_ROT270, 2l to 3l-1 TRANS_ROT180 and 3l to 4l-1 TRANS_ROT90. With flip
     * only, mirrored copies follow. A 4-frame sheet with rotate gives 16 images. At most cacheSize
     * files fit between clearCache calls.
     */
    public Image[] loadFrames(ResourceLoader cp,
                              String fileName,
                              int w,
                              int h, boolean rotate,
                              boolean flip) {

        int i, f = -1;
        for (i = 0; i < cacheCount; i++) {
            if (fileName.compareTo(cacheKeys[i]) == 0) {
                f = i;
                break;
            }
        }
        if (f == -1) {
            cacheKeys[cacheCount] = fileName;
            cacheImages[cacheCount] =
                    splitImage(cp.loadImage(fileName), w, h);
            if (rotate) { // add 3 images for each rotate
                int l = cacheImages[cacheCount].length;
                Image[] oi = cacheImages[cacheCount];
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

    /**
     * Reports whether the named store holds at least one record. A missing store is created empty,
     * and any error counts as false.
     */
    private boolean hasRecordStore(String storeName) {
        RecordStore recStore = null;
        try {
            recStore = RecordStore.openRecordStore(storeName, true);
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

    /**
     * Returns the experience needed for the next level. Levels 0-2 use fixed values; higher levels
     * scale the current expNeeded by a factor that shrinks with level, and levelUp stores the
     * result, so each level builds on the one before. At level 3 with expNeeded 1000 the result is
     * 1000*200/105 = 1904.
     */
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

    /**
     * Raises maximum HP by 10%, mana by 15% and stamina by 5%, refills all three, grants 5
     * attribute points and 1 skill point, then increments the level; expNeeded is computed from
     * the old level. HP 200 becomes 220.
     */
    public void levelUp() {
        expNeeded = calcExp();
        player.maxHp = player.maxHp * 110 / 100;
        player.curHp = player.maxHp;
        player.maxMana = player.maxMana * 115 / 100;
        player.mana = player.maxMana;
        player.maxStamina = player.maxStamina * 105 / 100;
        player.stamina = player.maxStamina;
        player.attrPoints += 5;
        player.skillPoints++;
        player.level++;
        // Caps hitRate at 100.
        if (player.hitRate > 100) {
            player.hitRate = 100;
        }
    }

    /**
     * Switches to a map pack: it becomes mainLoader and currentMap, and tiles, actors and the
     * frame cache are released. Asking for the pack already loaded only sets screen 13 and
     * mapName. The mini-game pack /13.pak is not remembered in lastMapName.
     */
    public void loadMap(String fileName) {
        System.out.println("wwwwwwwwww=" + fileName);
        screenState = 13;

        mapName = fileName;

        if (!mapName.equals("/13.pak")) {
            lastMapName = mapName;
        }
        if (currentMap.compareTo(fileName) == 0) {
            return;
        }

        clearTiles();
        clearCache();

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
        // cameraX is 0 or negative once the map has scrolled right, hence the absolute value:
        // cameraX -40 with 16-pixel cells gives column 2.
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
        // sum is where the map's right edge lies on screen; when it matches the screen edge there
        // is no partial column and maxCols columns are enough, otherwise one more is drawn.
        int sum = mapCols * cellWidth + cameraX;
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
        // Same rule for rows, using the bottom edge of the map.
        int sum = mapHeight * cellHeight + cameraY;
        if (sum == screenHeight) {
            return maxRows;
        } else {
            return maxRows + 1;
        }
    }

    /**
     * Cells are stored row by row, so cell (x, y) is entry mapCols*y + x.
     */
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
        // Map data has a 4-byte header (columns, rows, cell width, cell height) and then two bytes
        // per cell, one per layer. Cell 5, layer 1 is byte 5*2+1+4 = 15. A negative byte marks the
        // cell blocked for isWalkable, and its absolute value is the tile number.
        return (byte) (Math.abs(
                mapData[offset * 2 + index + 4]));
    }

    /**
     * Sequential reader over mapData used while openMap parses the header and labels; readPos is
     * reset before each map.
     */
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

    /**
     * Loads one of variants random layouts of a map, parses its header, skips the cell bytes,
     * reads the labels, loads the tile sheet and makes the scrolling buffers. For mapName "/a.m"
     * and variant 2 the file read is "/a-2.m".
     */
    public boolean openMap(String mapName, String tileSheet, int variants) {
        gameState = 4;
        cameraY = 0;
        cameraX = 0;

        firstDraw = true;
        currentFile = currentResource;
        if (travelMenu != null) {
            travelMenu = null;
        }

        labelLines = null;
        clearCache();
        clearTiles();
        lastUnitId = 0;
        // The player is always element 0 of the fresh actor list.
        actorList.addElement(player);
        player.reset();
        // spawnUnit scales new enemies by the levels the player gains after this point.
        levelAtMapOpen = player.level;
        // n is in [0, variants), so variants must be positive.
        int n = Math.abs(random.nextInt()) % variants;
        String str = "-" + n;

        String m2 = mapName;

        // insert the random variant suffix after the first two characters
        m2 =
                m2.substring(0, 2) + str + m2.substring(2);

        readPos = 0;
        mapData = mainLoader.loadBytes(m2);

        mapCols = readByte();
        mapHeight = readByte();
        cellWidth = readByte();
        cellHeight = readByte();

        // Skips the per-cell bytes; getTileValue and isWalkable read them in place.
        readPos += mapCols * mapHeight * collisionDepth;

        // Each label ties a cell index (a 16-bit id) to a script file; handleMove runs that script
        // when the centre of the player's hit box enters the cell.
        byte labelCount = readByte();

        labelLines = new String[labelCount];
        labelIds = new int[labelCount];
        int len;
        int n2 = 0;
        String temp;
        int id = -1;

        for (int i = 0; i < labelCount; i++) {
            id = readByte() << 8;
            id |= (readByte() & 0Xff);
            len = readByte();
            labelIds[n2] = id;
            // The label bytes are decoded with the platform's default encoding.
            temp = new String(mapData, readPos, len);
            readPos += len;
            labelLines[n2] = temp;
            id = -1;
            n2++;
        }

        // Tile number of open floor; spawnUnits places units only on it and the mini map marks it.
        blankTile = readByte();

        loadTiles(tileSheet);

        // Compute the maximum number of rows/cols that will fit on the screen
        maxCols = screenWidth / cellWidth;
        maxRows = screenHeight / cellHeight;

        mapFile = tileSheet;
        // One extra column and row hold the partly visible cells while scrolling: a 176-pixel
        // screen with 16-pixel cells gives 11 columns and a 192-pixel buffer.
        mapBuffer = Image.createImage((maxCols + 1) * cellWidth, (maxRows + 1) * cellHeight);

        // One cell row high; updateView uses it to shift mapBuffer right or down.
        stripBuffer = Image.createImage((maxCols + 1) * cellWidth, cellHeight);

        // gameState 3 lets the script that issued the map command continue.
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
        stripBuffer = null;
        System.gc();

    }
    /**
     * Load tile map
     *
     * @param fileName - Name of the tile map
     */

    public void loadTiles(String fileName) {

        // The sheet is cut into cells; tile number n is tileImages[n-1], and 0 means no tile.
        clearTiles();
        // Load the tilemap
        tileImages = splitImage(mainLoader.loadImage(fileName), cellWidth,
                cellHeight);
        System.gc();
    }

    /**
     * Returns the label index for cell id, or -1; labels with a null name are skipped.
     */
    public int findLabel(int id) {
        int i, l = labelIds.length;
        for (i = 0; i < l; i++) {
            if (id == labelIds[i]) {
                if (labelLines[i] != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The right soft key, key 5 and fire count as select.
     */
    public boolean isSelectKey(int keyCode) {
        boolean isSelectKey = false;

        if ((keyCode == keySoftRight) || (keyCode == key5)
                || (keyCode == keyFire)) {
            isSelectKey = true;
        }
        return isSelectKey;
    }

		IconGrid forumMenu;
		String currentMap2 = new String();
		static final String newRoleTitle = "\u65b0\u5efa\u89d2\u8272";
		static final String[] lookDropItems = new String[] {"\u4f7f\u7528", "\u4e22\u5f03"};
		static final String[] equipMenuItems = new String[] {"\u5378\u4e0b", "\u4e22\u5f03"};
		static final String[] shopMenuItems = new String[] {"\u4e70\u8fdb" , "\u53d6\u6d88"};
		static final String[] sellMenuItems = new String[] {"\u5356\u51fa" , "\u53d6\u6d88"};
		static final int[] itemMenuIds2 = new int[] {32 , 48 , 67 , 32 , 49 , 65, 50};
		static final byte TAB_ITEMS = 7 ;
		static final byte TAB_SKILLS = 8 ;
		static final byte TAB_EQUIP = 9 ;
		byte defaultMode;
		static final byte MAX_HP = 14;
		public static boolean busy;
		Image banner;
		Image progressIcon;
		Image skin;
		Image frameImage2;
		int phase;
		public static byte[] flagBytes = new byte[4];
  /** 当前碰撞单位编号 */
		int collidedId ;
  /** 碰撞检测的地图单元块索引号*/
		int collisionCell ;
		/**
		 * Frames since a spell change or item pickup. paint shows the spell name while it is below
		 * 20 and pickup text from 20 to 39; a spell change sets it to 1 and a pickup to 20.
		 */
		int hintTimer ;
		/**
		 * True while the bag screen works as a shop: the left panel is the shop list instead of
		 * equipment, and bag items are sold instead of used.
		 */
		boolean shopMode ;
		/**
		 * Bag slot of the first item 2 or 3, or -1; refreshStats keeps it current, as statA does
		 * for items 0 and 1.
		 */
		int pendingValue;
		IconGrid characterMenu;
		IconGrid statList;
		IconGrid buyMenu;
		IconGrid equipMenu;
		IconGrid itemMenu;
		IconGrid helpPanel;
		IconGrid alertPanel;
		/**
		 * Set by the fire key so handleAttack performs a melee combo step; number keys leave it
		 * false and cast the selected spell.
		 */
		boolean meleeRequested = false;
		IconGrid miniPanel;
		/**
		 * Combo stage 0-2; lastPressTime is set to the moment the current attack ends, so the next
		 * press can be timed against it.
		 */
		int pressCount = 0;
		long lastPressTime;
		int frameCounter;
		Image currentBackground;
		String[] listItems;
		int delayMs;
		/**
		 * Key 0 starts rage mode: damage to most enemies is tripled while paintHud drains rage by
		 * 5 per paint.
		 */
		boolean rageMode;
		int damageMultiplier = 1;
		public byte confirmAction = 0; // 0: none, 1: item purchase, 2: revive
		
		/**
		 * Handles the attack and spell keys during play. If the player's next step is blocked by a
		 * unit with a talk script, that script runs instead. Otherwise a melee press starts a
		 * combo stage and a spell press starts the spell action, unless column 1 of the current
		 * spell is non-zero outside autoPlay, which only shows a message.
		 */
		private void handleAttack()
		{
			// Nothing happens while player.busy is non-zero.
			if(player.busy == 0)
			{
				// canPlace fills collidedId and collisionCell; blocked false means a unit, not the
				// map, stopped the step.
				if(!canPlace(player) && !autoPlay && !this.blocked)
				{
					Unit sprite = this.findUnit(this.collidedId);
					if(sprite != null && this.collisionCell >= 0 && this.collisionCell < this.mapCols * this.mapHeight)
					{
						if(sprite.talkScript != null)
						{
							loadScript(mainLoader, sprite.talkScript);
						}
						gameState = 3;
						return;
					}
				}
				
				if(!autoPlay && getSkillStat(player.spellKind , 1) != 0)
				{
					player.showMessage("\u8fd9\u8fb9\u4e0d\u884c" , 500);
				}
				else
				{
					if(!meleeRequested)
					{
						if(player.spellKind >= 0)
						{
							// Column 8 equal to 1 marks a healing spell; with enough mana (column
							// 5) it heals by the spell's value at its level.
							if(getSkillStat(player.spellKind , 8) == 1 && player.mana >= getSkillStat(player.spellKind , 5))
							{
								restoreHp(getTotalValue(player.spellKind));
							}
							
							// Spell 0 is refused at full HP.
							if(player.spellKind == 0 && (player.curHp >= player.maxHp))
							{
								player.showMessage("\u751f\u547d\u503c\u5df2\u6ee1" , 500);
							}
							else
							{
								player.startAction((byte)2 , getSkillStat(player.spellKind , 9));
							}
						}
					}
					else
					{
						// quick repeated presses build up a combo of up to three stages
						if (player.currentAction == Unit.STATE_NONE)
						{
							// Time since the previous attack ended; it is negative while that
							// attack is still running.
							lastTime = System.currentTimeMillis() - lastPressTime;
							// On the mini-game map every press is stage 0.
							if (!this.currentMap2.equals("/13.pak"))
							{
								if (lastTime < 500L)
								{
									if (pressCount < 2)
									{
										pressCount++;
									}
									else
									{
										pressCount = 0;
									}
								}
								else
								{
									pressCount = 0;
								}
							}
							else
							{
								pressCount = 0;
							}
						}
						// Stage n lasts 500*(n+1) ms and sets tier n+1, so a third quick press
						// gives a 1500 ms tier-3 attack.
						if (pressCount == 0)
						{
							player.startAction(Unit.ACTION_ATTACK, 500);
							player.tier = pressCount+1;
							delayMs = 500;
						}
						else if (pressCount == 1)
						{
							player.startAction(Unit.ACTION_ATTACK, 1000);
							player.tier = pressCount+1;
							delayMs = 1000;
						}
						else if (pressCount == 2)
						{
							player.startAction(Unit.ACTION_ATTACK, 1500);
							player.tier = pressCount+1;
							delayMs = 1500;
						}
						meleeRequested = false;
						lastPressTime = System.currentTimeMillis() + delayMs;
						if (pressCount > 6)
							pressCount = 0;
					}
				}
			}
		}
		
		/**
		 * Consumes the item in a bag slot: its effect is applied once with sign +1, then the slot,
		 * its icon and its grade are cleared.
		 */
		public void clearSlot(int slot)
		{
			applyItemEffect(bagItems[slot] , 1 , slot);
			bagItems[slot] = -1;
			if(this.bagMenu != null)
			{
				this.bagMenu.images[slot] = null;
			}
			bagGrades[slot] = 0;
		}
		
		/**
		 * Opens the in-play menu of gameMenuItems as a vertical list and enters state 18;
		 * handleMenuEvent acts on the chosen row.
		 */
		public void openGameMenu()
		{
			int count = gameMenuItems.length;

			String[] items = new String[count];
			for (int i = 0; i < count; i++)
			{
				items[i] = gameMenuItems[i];
			}

			gameMenu = new IconGrid(null, items, 22, 12, count, 1, 65, true, true);
			gameMenu.centerY();
			gameMenu.show();
			gameMenu.setVisible(true);
			screenState = 18;
		}
		
		/**
		 * Keys are ignored while busy is set, from requestScene until onSceneEnd clears it.
		 * Branches close a screen by nulling its grid field, which paint checks before drawing, so
		 * the field and screenState change together.
		 */
		public void keyPressed(int keyCode)
		{
			if(busy)
				return;
			
			switch(screenState)
			{
			// Play: soft keys open the character and game menus except on the mini-game map,
			// direction keys set held flags that updateKeys applies each frame, fire attacks, 0
			// starts rage mode, 1-8 pick spells, and 9 opens the shop with the purchase prompt
			// armed.
			case 11:
				switch(keyCode)
				{
				case keySoftRight:
					if(!currentMap2.equals("/13.pak"))
						openGameMenu();
					break;
				case keySoftLeft:
					if(!currentMap2.equals("/13.pak"))
					{
						fromPause = true;
						// Three 16-pixel tab icons in one row near the bottom, with panelTabNames
						// as their tips.
						Image[] icon = splitImage(imageLoader.loadImage("/i.png") , 16, 16);
						this.characterMenu = new IconGrid(icon , (GameCanvas.screenWidth - 90) / 2 , GameCanvas.screenHeight - 75 , 1 , 3);
						this.characterMenu.reset();
						this.characterMenu.cellWidth = 18;
						this.characterMenu.cellHeight = 18;
						this.characterMenu.tips = panelTabNames;
						this.characterMenu.show();
						screenState = 16;
					}
					break;
				case keyFire:
					// Movement and new attacks are refused while an attack action runs.
					if(player.currentAction != Unit.ACTION_ATTACK)
					{
						this.meleeRequested = true;
						this.handleAttack();
					}
					break;
				case keyDown:
					if(player.currentAction != Unit.ACTION_ATTACK)
					{
						downHeld = true;
					}
					break;
				case keyRight:
					if(player.currentAction != Unit.ACTION_ATTACK)
					{
						rightHeld = true;
					}
					break;
				case keyLeft:
					if(player.currentAction != Unit.ACTION_ATTACK)
					{
						leftHeld = true;
					}
					break;
				case keyUp:
					if(player.currentAction != Unit.ACTION_ATTACK)
					{
						upHeld = true;
					}
					break;
				case key0:
					this.rageMode = true;
					this.damageMultiplier = 3;
					break;
				// Key 1 also starts a 3000 ms tier-3 attack whether or not spell 0 is learned.
				case key1:
					if(!currentMap2.equals("/13.pak"))
					{
						if(!autoPlay && getSkillStat(player.spellKind , 1) != 0)
						{
							player.showMessage("\u8fd9\u8fb9\u4e0d\u884c" , 500);
							return;
						}
						// number keys 1..8 select spells 0..7
						int spell = keyCode - key1;
						if(spellLevels[spell] > 0)
						{
							player.spellKind = spell;
							this.selectedSpellIcon = spellIcons[player.spellKind];
							this.hintTimer = 1;
						}
						else
						{
							player.showMessage("\u9b54\u6cd5\u4e0d\u8db3" , 500);
						}
						player.startAction(Unit.ACTION_ATTACK, 3000);
						player.tier = 3;
					}
					break;
				case key2:
				case key3:
				case key4:
				case key5:
				case key6:
				case key7:
				case key8:
					if(!currentMap2.equals("/13.pak"))
					{
						int spell = keyCode - key1;
						if(spellLevels[spell] > 0)
						{
							player.spellKind = spell;
							this.selectedSpellIcon = spellIcons[player.spellKind];
							this.hintTimer = 1;
							this.handleAttack();
						}
						else
						{
							player.showMessage("\u9b54\u6cd5\u4e0d\u8db3" , 500);
						}
					}
					break;
				// confirmAction 1 makes a later buy in the shop open the purchase prompt (state
				// 60) instead of paying gold.
				case key9:
					openShop();
					this.confirmAction = 1;
					break;
				default:
					break;
				}
				break;
			// Any key returns from state 12 to play.
			case 12:
				gameState = 3;
				screenState = 11;
				break;
			// A message can be closed early only with fire, a soft key or back.
			case 14:
				if(keyCode != keyFire && keyCode != keySoftRight && keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				finishMessage();
				break;
			case 16:
				this.characterMenu.onKey(keyCode);
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				this.characterMenu = null;
				screenState = 11;
				break;
			// Character stats. The list starts with 7 rows; the right soft key switches to 3 rows
			// from row 7 with the attribute panel active, where up and down pick an attribute and
			// right, 5 or fire spend a point. A second press switches back.
			case 17:
				if(this.statList.visibleRows == 3)
				{
					if(keyCode == keyUp || keyCode == keyDown)
					{
						this.menuPanel.onKey(keyCode);
					}
					if(keyCode == keyRight || keyCode == key5 || keyCode == keyFire)
					{
						handleMenuEvent(this.menuPanel, 0, this.menuPanel.getSelectedIndex());
					}
				}
				if(keyCode == keySoftRight)
				{
					if(this.statList.visibleRows == 7)
					{
						this.statList.visibleRows = 3;
						this.statList.firstRow = 7;
						this.menuPanel.show();
						break;
					}
					this.statList.visibleRows = 7;
					this.statList.firstRow = 0;
					this.statList.show();
					break;
				}
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				this.statList = null;
				this.menuPanel = null;
				screenState = 16;
				this.characterMenu.show();
				break;
			case 18:
				this.gameMenu.onKey(keyCode);
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				this.gameMenu = null;
				screenState = 11;
				break;
			// Bag screen. While a trade menu is open, keys go to it; closing it gives focus back
			// to the list it came from, found by which label array the menu was built with.
			case 24:
				if(this.buyMenu != null)
				{
					this.buyMenu.onKey(keyCode);
					if(keyCode != keySoftLeft && keyCode != keyBack)
					{
						break;
					}
					if(this.buyMenu.labels.equals(useDropItems))
					{
						this.bagMenu.show();
					}
					else if(this.buyMenu.labels.equals(unequipDropItems))
					{
						this.equipMenu.show();
					}
					else if(this.buyMenu.labels.equals(buyItems))
					{
						this.itemMenu.show();
					}
					else if(this.buyMenu.labels.equals(sellItems))
					{
						this.bagMenu.show();
					}
					this.buyMenu = null;
					break;
				}
				// shopMode selects the shop list (itemMenu) instead of the equipment list.
				if(!this.shopMode)
				{
					// Right on the equipment grid hands focus to the bag before the key is passed
					// on.
					if(this.equipMenu.isActive())
					{
						if(keyCode == keyRight)
						{
							this.bagMenu.show();
						}
						this.equipMenu.onKey(keyCode);
					}
				}
				else if(this.itemMenu.isActive())
				{
					this.itemMenu.onKey(keyCode);
				}
				if(this.bagMenu.isActive())
				{
					if(keyCode == keyPound)
					{
						// sort the bag by item id, empty slots last
						for (int i = 0; i < bagItems.length; i++)
						{
							if (bagItems[i] == -1)
							{
								bagItems[i] = 127;
							}
						}
						// Selection sort that carries each grade with its item. For example, items
						// {5,-1,2} become {5,127,2}, are sorted to {2,5,127}, then restored to
						// {2,5,-1}.
						for (int i = 0; i < bagItems.length - 1; i++)
						{
							byte minItem = bagItems[i];
							byte minGrade = bagGrades[i];
							int minIndex = i;
							for (int j = i + 1; j < bagItems.length; j++)
							{
								if (bagItems[j] < minItem)
								{
									minItem = bagItems[j];
									minIndex = j;
									minGrade = bagGrades[j];
								}
							}
							bagGrades[minIndex] = bagGrades[i];
							bagGrades[i] = minGrade;
							bagItems[minIndex] = bagItems[i];
							bagItems[i] = minItem;
						}
						for (int i = 0; i < bagItems.length; i++)
						{
							if (bagItems[i] == 127)
							{
								bagItems[i] = -1;
							}
						}
						// The bag grid is rebuilt so its icons follow the new order.
						this.bagMenu = createTabPanel(0);
						this.refreshStats();
					}
					this.bagMenu.onKey(keyCode);
				}
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				// Closing releases the bag screen's images and returns to the character menu when
				// opened from it, or straight to play when opened by openShop.
				this.portraitImage = null;
				this.tagIcon = null;
				this.moneyIcon = null;
				this.bagMenu = null;
				this.equipMenu = null;
				this.itemMenu = null;
				this.shopMode = false;
				System.gc();
				if(this.characterMenu != null && !this.fromPause)
				{
					screenState = 11;
					this.characterMenu = null;
					break;
				}
				if(this.characterMenu != null && this.fromPause)
				{
					screenState = 16;
					this.characterMenu.show();
				}
				break;
			// Skill screen. With the detail panel open, a select key spends one skill point on the
			// shown skill when its status line is upgradeLabels[0]; closing rebuilds the skill
			// grid with the same selection.
			case 28:
				{
					if(this.skillPanel != null)
					{
						if(isSelectKey(keyCode) && player.skillPoints > 0 && this.skillPanel.labels[0].compareTo(upgradeLabels[0]) == 0)
						{
							player.skillPoints--;
							// A level of -1 is raised twice, so the skill still ends at level 1.
							if(spellLevels[this.skillGrid.getSelectedIndex()] == -1)
							{
								spellLevels[this.skillGrid.getSelectedIndex()]++;
							}
							spellLevels[this.skillGrid.getSelectedIndex()]++;
							showSkillDetails();
						}
						if(keyCode != keySoftLeft && keyCode != keyBack)
						{
							break;
						}
						this.skillPanel = null;
						int selected = this.skillGrid.getSelectedIndex();
						createSkillGrid();
						this.skillGrid.selected = selected;
						this.skillGrid.show();
						break;
					}
					this.skillGrid.onKey(keyCode);
					// move through the skills in display order
					int order = 0;
					// tabOrder lists skill indices in display order. This finds the display
					// position of the current selection. For example, skill 3 sits at position 2,
					// so the right key moves to position 3 and selects skill 5.
					for(int i = 0 ; i < tabOrder.length ; i++)
					{
						if(tabOrder[i] == this.skillGrid.getSelectedIndex())
						{
							order = i;
						}
					}
					// Raw key codes 4 and 6 count as left and right as well.
					if((keyCode == keyLeft || keyCode == 4) && order > 0)
					{
						order--;
					}
					if((keyCode == keyRight || keyCode == 6) && order < tabOrder.length - 1)
					{
						order++;
					}
					// Overrides whatever cursor move onKey made, so left and right always follow
					// tabOrder.
					this.skillGrid.selected = tabOrder[order];
					if(keyCode != keySoftLeft && keyCode != keyBack)
					{
						break;
					}
					this.skillGrid = null;
					this.skillTreeImage = null;
					this.lockedImage = null;
					System.gc();
					screenState = 16;
					this.characterMenu.show();
					break;
				}
			// The left soft key goes back to the game menu.
			case 36:
				this.forumMenu.onKey(keyCode);
				if(keyCode == keySoftLeft)
				{
					screenState = 18;
					this.forumMenu = null;
				}
				break;
			// The left soft key goes back to the forum menu.
			case 37:
				this.connectionMenu.onKey(keyCode);
				if(keyCode == keySoftLeft)
				{
					screenState = 36;
					this.connectionMenu = null;
				}
				break;
			// Closing the role list returns to the main menu.
			case 38:
				this.roleMenu.onKey(keyCode);
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				this.roleMenu = null;
				screenState = 104;
				break;
			// The help image closes to whichever list opened it: the game menu, the character menu
			// or the help menu. With none of them open, closing also turns auto advance off and
			// returns to play.
			case 39:
				if(this.gameMenu != null)
				{
					if(keyCode != keySoftLeft && keyCode != keyBack)
					{
						break;
					}
					this.helpImage = null;
					screenState = 18;
					this.gameMenu.show();
					break;
				}
				if(this.characterMenu != null)
				{
					if(keyCode != keySoftLeft && keyCode != keyBack)
					{
						break;
					}
					this.helpImage = null;
					screenState = 16;
					this.characterMenu.show();
					break;
				}
				if(this.helpPanel != null)
				{
					if(keyCode != keySoftLeft && keyCode != keyBack)
					{
						break;
					}
					this.helpImage = null;
					screenState = 41;
					this.helpPanel.show();
					break;
				}
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				storage[2] = 0;
				this.autoAdvance = false;
				this.saveSettings();
				if(this.helpImage != null)
				{
					this.helpImage = null;
				}
				screenState = 11;
				break;
			// Closing the help menu returns to the main menu.
			case 41:
				this.helpPanel.onKey(keyCode);
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				this.helpPanel = null;
				System.gc();
				screenState = 104;
				break;
			case 42:
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				screenState = 11;
				break;
			// Closing the travel menu returns to play.
			case 43:
				this.travelMenu.onKey(keyCode);
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				this.travelMenu = null;
				System.gc();
				screenState = 11;
				break;
			// Music setting opened from the main menu; closing returns there.
			case 48:
				this.menu.onKey(keyCode);
				if(keyCode != keySoftLeft && keyCode != keyBack || this.menu == null)
				{
					break;
				}
				this.menu = null;
				System.gc();
				screenState = 104;
				break;
			// Music setting opened from the game menu; closing shows the game menu again.
			case 49:
				this.menu.onKey(keyCode);
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				screenState = 18;
				if(this.menu != null)
				{
					this.menu = null;
					System.gc();
					screenState = 18;
					this.gameMenu.show();
				}
				break;
			// Closing the enter/delete choice returns to the role list.
			case 50:
				this.dialogBox.onKey(keyCode);
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				this.dialogBox = null;
				screenState = 38;
				this.roleMenu.show();
				break;
			// Pause screen: only the left soft key leaves it.
			case 52:
				if(keyCode == keySoftLeft)
				{
					this.restoreState();
				}
				break;
			// Closing the mini-game question returns to play.
			case 53:
				this.miniPanel.onKey(keyCode);
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				this.miniPanel = null;
				screenState = 11;
				break;
			case 55:
				if(keyCode != keyFire && keyCode != keyDown && keyCode != key8)
				{
					break;
				}
				// Steps through dialogLines one page per key. After the last page, play resumes and
				// the background image is released.
				++this.firstLine;
				if(this.firstLine >= this.dialogLines.length)
				{
					defaultMode = 12;
					gameState = 3;
					screenState = 11;
					this.speakerImage = null;
					System.gc();
				}
				break;
			case 56:
				this.extraPanel.onKey(keyCode);
				if(keyCode != keySoftLeft && keyCode != keyBack)
				{
					break;
				}
				this.extraPanel = null;
				screenState = 11;
				break;
			// Purchase prompt. # cancels: for a purchase it returns to play, for revival it runs
			// /end.s and the player keeps two thirds of their gold. * sends the charged text
			// message with the player code, and only a successful send adds the shop item or fully
			// heals the player.
			case 60:
				switch(keyCode)
				{
				case keyPound:
					if(this.confirmAction == 1)
					{
						screenState = 11;
						this.confirmAction = 0;
						break;
					}
					if(this.confirmAction == 2)
					{
						screenState = 11;
						player.busy = 0;
						loadScript(imageLoader, "/end.s");
						if(this.characterMenu != null)
						{
							this.characterMenu = null;
						}
						if(player.gold > 0)
						{
							// Gold 100 becomes 66.
							player.gold = player.gold * 2 / 3;
						}
						this.confirmAction = 0;
						repaint();
					}
					break;
				case keyStar:
					if(this.confirmAction == 1)
					{
						if(sendSms("10000000",
								new StringBuffer().append("SMS_CODE_PLACEHOLDER").append(keySuffix).toString()))
						{
							// The item is added without paying gold; with a full bag it is left
							// out but the prompt still closes.
							int slot = addItem(slotIndexMap[this.itemMenu.getSelectedIndex()], false);
							if(slot >= 0)
							{
								bagGrades[slot] = 0;
							}
							refreshStats();
							this.buyMenu = null;
							this.itemMenu.show();
							screenState = 11;
							this.confirmAction = 0;
						}
						break;
					}
					if(this.confirmAction == 2 && sendSms("10000000",
							new StringBuffer().append("SMS_CODE_PLACEHOLDER").append(keySuffix).toString()))
					{
						player.curHp = player.maxHp;
						player.busy = 0;
						screenState = 11;
						this.confirmAction = 0;
						repaint();
					}
					break;
				default:
					break;
				}
				break;
			// Any key on the title loads the main menu background and opens the main menu.
			case 101:
				this.backgroundImage = mainLoader.loadImage("/m2.png");
				screenState = 104;
				break;
			case 102:
				if(this.instructionMode == 2 || this.instructionMode == 0)
				{
					this.alertPanel.onKey(keyCode);
					if(keyCode != keySoftLeft && keyCode != keyBack)
					{
						// scroll the text three lines at a time
						if(keyCode == keyUp)
						{
							this.alertPanel.scrolling = false;
							if(this.alertPanel.firstRow >= 3)
							{
								this.alertPanel.firstRow -= 3;
							}
						}
						else if(keyCode == keyDown)
						{
							this.alertPanel.scrolling = false;
							if(this.alertPanel.firstRow <= this.alertPanel.maxScroll)
							{
								this.alertPanel.firstRow += 3;
							}
						}
						else
						{
							this.alertPanel.scrolling = false;
						}
					}
					else
					{
						this.alertPanel = null;
						screenState = 41;
					}
				}
				repaint();
				serviceRepaints();
				break;
			// Main menu. Select keys act on mainMenuIndex: 0 lists roles, 1 opens help, 2 the
			// music setting, 3 stops music and ends the loop. Down/8 and up/2 wrap through 0-3,
			// and * reopens the player-code form.
			case 104:
				switch(keyCode)
				{
				case keySoftRight:
				case keyFire:
				case key5:
					switch(this.mainMenuIndex)
					{
					case 0:
						showRoleSelect();
						screenState = 38;
						break;
					case 1:
						{
							int count = helpMenuItems.length;
							String[] items = new String[count];
							for(int i = 0 ; i < count ; ++i)
							{
								items[i] = helpMenuItems[i];
							}
							this.helpPanel = new IconGrid(null , items , 22 , 100 , count , 1 , 70 , true , true);
							this.helpPanel.centerX();
							this.helpPanel.show();
							this.helpPanel.setVisible(true);
							screenState = 41;
							break;
						}
					case 2:
						{
							int count = musicMenuItems.length;
							String[] items = new String[count];
							for(int i = 0 ; i < count ; ++i)
							{
								items[i] = musicMenuItems[i];
							}
							this.menu = new IconGrid(null , items , 22 , 100 , count , 1 , 90 , true , true);
							this.updateLabel();
							this.menu.centerX();
							this.menu.show();
							this.menu.setVisible(true);
							screenState = 48;
							break;
						}
					case 3:
						audio.stopPlayer(0);
						// -1 makes run leave its loop and call App.exit.
						screenState = -1;
						return;
					default:
						break;
					}

					if(screenState != -1)
					{
						this.repaintScreen();
					}
					break;
				case keyDown:
				case key8:
					if(this.mainMenuIndex > 2)
					{
						this.mainMenuIndex = 0;
						break;
					}
					++this.mainMenuIndex;
					break;
				case keyUp:
				case key2:
					if(this.mainMenuIndex < 1)
					{
						this.mainMenuIndex = 3;
						break;
					}
					--this.mainMenuIndex;
					break;
				case keyStar:
					this.onPause();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	
	/**
	 * Lists the new-role row first, then every "RLS" entry in reverse record order so the newest
	 * role is at the top: records A, B, C become new, C, B, A. At most five rows show at once.
	 */
	private void showRoleSelect()
	{
		String[] roleNames = new String[1];
		roleNames[0] = "新建角色";
		try
		{
			RecordStore rs = RecordStore.openRecordStore("RLS",true);
			if(rs.getNumRecords() > 0)
			{
				roleNames = new String[rs.getNumRecords()+1];
				roleNames[0] = "新建角色";
				for(int i = 0;i < rs.getNumRecords();i++)
				{
					byte[] bytes = rs.getRecord(i+1);//永远要在i的基础上+1
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					DataInputStream in = new DataInputStream(bais);
					roleNames[i+1] = new String(in.readUTF());
					in.close();
					bais.close();
				}
			}
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			;
		}
		
		// Total rows, including the new-role row.
		slotCount = roleNames.length;
		
		//角色存档是下标从新出到旧是从下到上出现的
		int idx = roleNames.length-1;
		String str = "";
		for(int i = 1;i<= idx / 2;i ++)
		{
			str = roleNames[i];
			roleNames[i] = roleNames[idx-i+1];
			roleNames[idx-i+1] = str;
		}
		int kk = roleNames.length;
		if(kk>5)kk=5;
		roleMenu = new IconGrid("选择角色", roleNames, 0, 0, kk, 1, GameCanvas.screenWidth - 40, true, true);
		roleMenu.align=1;
		roleMenu.centerY();
		roleMenu.show();
	}
	
	boolean hintVisible = true;

	
	/**
	 * Same group lengths as segmentLengths; sumGroupSizes adds them to get the first item id of a
	 * group.
	 */
	static final int[] groupSizes = {7, 3, 3, 3, 6, 4, 6, 3};
	static final int[] frameYs = {58, 42, 61, 91, 76, 97, 123};
	
	
	
	
	Image background;
	public static byte[] flags2 = new byte[4];
	
	/**
	 * Row layout shared by getSkillStat and getItemStat: ten fields of two bytes per row.
	 */
	static byte skillFieldCount = 10;
	static byte skillFieldSize = 2;
	static byte itemFieldCount = 10;
	static byte itemFieldSize = 2;
	
	String hintText = "";
	int slotCount;
	
	
	/**
	 * Any key release clears every held direction and action flag, so releasing one of two held
	 * keys stops movement.
	 */
	protected void keyReleased(int keyCode) {
		keyConfirm = false;
		rightHeld = false;
		leftHeld = false;
		downHeld = false;
		upHeld = false;
		actionKey = false;
	}
	
	/**
	 * Returns |base * (pct + r) / 100| with r = nextInt() % range, which lies in
	 * -(range-1)..range-1; pct 60 and range 30 give 31 to 89 percent of base.
	 */
	private int randomScaled(int base, int pct, int range) {
		return Math.abs(base * (pct + GameCanvas.random.nextInt() % range) / 100);
	}
	
	/**
	 * Resolves contact for the attacker's next step, probed at double speed. When the attacker is
	 * on side 1 the unit it bumps into loses HP during the player's attack action and grantRewards
	 * runs once that HP is 0 or less. Otherwise the unit named by collidedId damages the player,
	 * unless the player's HP is already negative or the map blocked the step.
	 */
	public void attackTarget(Unit attacker)
	{
		Unit probe = new Unit(attacker);
		// The probe works on a copy with doubled speed, so attacker itself is not moved.
		probe.speed *= 2;
		// canPlace runs first because it leaves the blocking unit's id in collidedId.
		if (!canPlace(probe) && collidedId > 0) {
			Unit collided = findUnit(collidedId);
			if (probe.side == 1 && collidedId > 0) {
				if(collided.attack>0)collided.showHpBar();
				// classId 24 takes the bare attack hit; every other class is multiplied by
				// damageMultiplier.
				if(collided.classId==24){
					if(player.currentAction==Unit.ACTION_ATTACK)
					{
						collided.curHp -= player.attack;
					}
				}
				else{
					if(player.currentAction==Unit.ACTION_ATTACK)
					{
						collided.curHp -= player.attack*damageMultiplier;
					}
					
				}
				if (collided.curHp <= 0) {
					grantRewards(collided, collidedId);
				}
			} else {
				if (player.curHp >= 0 && !blocked) {
					// If defence meets or exceeds attack, a third of the attacker's attack is
					// used, e.g. 9 against 12 gives 3.
					int damage = collided.attack - player.defense;
					if (damage <= 0) {
						damage = collided.attack / 3;
					}
					// nextInt() % 2 is -1, 0 or 1, so the hit lands whenever it is not 1, about
					// three times in four.
					if (GameCanvas.random.nextInt() % 2 != 1) {
						// While spell 1 is selected only a fifth of the damage is taken.
						if(player.spellKind==1)
							player.curHp -= damage/5;
						else
							player.curHp -= damage;
						// rage grows by 2 per hit and is capped at maxRage.
						if (player.rage < player.maxRage) {
							player.rage += 2;
						} else {
							player.rage = player.maxRage;
						}
					}
					checkPlayerDeath();
				}
			}
		}
	}
	
	/**
	 * HP below zero opens the revive prompt; exactly 0 still counts as alive.
	 */
	public void checkPlayerDeath() {
		if (player.curHp < 0) {
			screenState = 60;
			confirmAction = 2;
		}
	}
	
	/**
	 * Gives the drop, gold and experience for a killed enemy, runs its death script, adds a death
	 * effect, removes it from the actors and levels the player up once experience reaches calcExp.
	 * Classes 13-23 roll the top table, other classes of 10 and above the third table, and lower
	 * classes basic items, level-banded tables or gold.
	 */
	public void grantRewards(Unit enemy, int id) {
		int grade = 0;
		
		int reward = 0;
		if(enemy.classId>=13&&enemy.classId<=23){
			// nextInt()%100 lies in -99..99, so this drop happens on about 35% of kills, and the
			// grade roll below 40 succeeds about 70% of the time.
			if (GameCanvas.random.nextInt()%100 > 30) {
				reward = this.epicItems[Math.abs(GameCanvas.random.nextInt() % this.epicItems.length)];
				if (GameCanvas.random.nextInt()%100 < 40) {
					grade = 4;			
				}
				// The grade is written only when addItem returns a slot of 0 or more. grade stays 0
				// unless its quality roll hit.
				int slot = this.addItem((byte)reward, false);
				if(slot>=0)this.bagGrades[slot] = (byte)grade;
				this.hintTimer = 20;				
				this.hintVisible = true;
				this.hintText = new StringBuffer().append("得到:").append(this.itemNames[reward]).toString();
			}
		}
		else{
			if (enemy.classId >= 10) {
				if (GameCanvas.random.nextInt()%100 > 50) {
					reward = this.rareItems[Math.abs(GameCanvas.random.nextInt() % this.rareItems.length)];
					if (GameCanvas.random.nextInt()%100 < 50) {
						grade = 3;
					}
					int slot = this.addItem((byte)reward, false);
					if(slot>=0)this.bagGrades[slot] = (byte)grade;
					this.hintTimer = 20;				
					this.hintVisible = true;
					this.hintText = new StringBuffer().append("得到:").append(this.itemNames[reward]).toString();
				}
			}
			else{
				if (enemy.classId <= 23) {
					// abs keeps roll in 0..99: 70 and above (30%) drops an item, below 30 (30%)
					// gives gold, and 30 to 69 gives nothing.
					final int roll = Math.abs(GameCanvas.random.nextInt() % 100);
					if (roll >= 70) {	
						final int dropRoll = Math.abs(GameCanvas.random.nextInt() % 100);
						// Below 60 drops the first item of one of the first six groups (item 0,
						// 7, 10, 13, 16 or 22). Only above 60 reaches the tier table, so exactly
						// 60 gives nothing.
						if (dropRoll < 60) {
							this.hintTimer = 20;				
							this.hintVisible = true;
							final int offset = Math.abs(GameCanvas.random.nextInt() % 6);
							this.addItem((byte)this.sumGroupSizes(offset, 0), false);
							final int itemIndex = (byte)this.sumGroupSizes(offset, 0);
							this.hintText = new StringBuffer().append("得到:").append(this.itemNames[itemIndex]).toString();
						}
						else{
							if (dropRoll > 60) {
								final int lootRoll = Math.abs(GameCanvas.random.nextInt() % 100);
								// Tables by level band: up to level 10 the split over the four
								// lists is 80/12/5/3 percent, up to 25 it is 65/20/10/5, up to 45
								// 40/30/20/10, and above that 30/30/25/15.
								if (this.player.level <= 10) {
									if (lootRoll < 80) {
										reward = this.commonItems[Math.abs(GameCanvas.random.nextInt() % this.commonItems.length)];
										if (GameCanvas.random.nextInt()%100 < 40) {
											grade = 1;
										}
									}
									else{
										if (lootRoll < 92) {
											reward = this.uncommonItems[Math.abs(GameCanvas.random.nextInt() % this.uncommonItems.length)];
											if (GameCanvas.random.nextInt()%100 < 40) {
												grade = 2;
											}
										}
										else if (lootRoll < 97) {
											reward = this.rareItems[Math.abs(GameCanvas.random.nextInt() % this.rareItems.length)];
											if (GameCanvas.random.nextInt()%100 < 40) {
												grade = 3;
											}
										}
										else{
											reward = this.epicItems[Math.abs(GameCanvas.random.nextInt() % this.epicItems.length)];
											if (GameCanvas.random.nextInt()%100 < 40) {
												grade = 4;
											}
										}
									}
								}
								else{
									if (this.player.level <= 25) {
										if (lootRoll < 65) {
											reward = this.commonItems[Math.abs(GameCanvas.random.nextInt() % this.commonItems.length)];
											if (GameCanvas.random.nextInt()%100 < 40) {
												grade = 1;
											}
										}
										else{
											if (lootRoll < 85) {
												reward = this.uncommonItems[Math.abs(GameCanvas.random.nextInt() % this.uncommonItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													grade = 2;
												}
											}
											else if (lootRoll < 95) {
												reward = this.rareItems[Math.abs(GameCanvas.random.nextInt() % this.rareItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													grade = 3;
												}
											}
											else{
												reward = this.epicItems[Math.abs(GameCanvas.random.nextInt() % this.epicItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													grade = 4;
												}
											}
										}
									}
									else{
										if (this.player.level <= 45) {
											if (lootRoll < 40) {
												reward = this.commonItems[Math.abs(GameCanvas.random.nextInt() % this.commonItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													grade = 1;
												}
											}
											else{
												if (lootRoll < 70) {
													reward = this.uncommonItems[Math.abs(GameCanvas.random.nextInt() % this.uncommonItems.length)];
													if (GameCanvas.random.nextInt()%100 < 40) {
														grade = 2;
													}
												}
												else if (lootRoll < 90) {
													reward = this.rareItems[Math.abs(GameCanvas.random.nextInt() % this.rareItems.length)];
													if (GameCanvas.random.nextInt()%100 < 40) {
														grade = 3;
													}
												}
												else{
													reward = this.epicItems[Math.abs(GameCanvas.random.nextInt() % this.epicItems.length)];
													if (GameCanvas.random.nextInt()%100 < 40) {
														grade = 4;
													}
												}
											}
										}
										else{
											if (lootRoll < 30) {
												reward = this.commonItems[Math.abs(GameCanvas.random.nextInt() % this.commonItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													grade = 1;
												}
											}
											else if (lootRoll < 60) {
												reward = this.uncommonItems[Math.abs(GameCanvas.random.nextInt() % this.uncommonItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													grade = 2;
												}
											}
											else if (lootRoll < 85) {
												reward = this.rareItems[Math.abs(GameCanvas.random.nextInt() % this.rareItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													grade = 3;
												}
											}
											else{
												reward = this.epicItems[Math.abs(GameCanvas.random.nextInt() % this.epicItems.length)];
												if (GameCanvas.random.nextInt()%100 < 40) {
													grade = 4;
												}
											}
										}
									}
								}	
								int slot = this.addItem((byte)reward, false);
								if(slot>=0)this.bagGrades[slot] = (byte)grade;
								this.hintTimer = 20;				
								this.hintVisible = true;
								this.hintText = new StringBuffer().append("得到:").append(this.itemNames[reward]).toString();
							}
						}
						
					}
					else{
						if (roll < 30) {
							// Gold is 31..89 percent of the enemy's attack.
							reward = this.randomScaled(enemy.attack, 60, 30);
							player.gold += reward;
							this.hintTimer = 20;				
							this.hintVisible = true;
							this.hintText = new StringBuffer().append("得到:").append(reward).append("金币").toString();
						}
					}
				}
			}
		}
		
		
		if (storage[0] == 1) {
			
		}
		// Experience is half the enemy's maximum HP, for classes up to 23 only: maxHp 300 gives
		// 150.
		if(enemy.classId<=23)
			player.exp += enemy.maxHp/2;
		
		if (enemy != null) {
			// The death script is read from the current map pack, or from co.pak when the pack
			// lacks it; a null script is skipped.
			this.loadScript(mainLoader, enemy.deathScript);
		}
		enemy.spellKind = -1;
		// The death effect is centred on the enemy.
		EnemyWave wave = new EnemyWave((byte)0, enemy, this, enemy.mapX + enemy.width / 2, enemy.mapY + enemy.height / 2);
		effectList.addElement(wave);	
		this.player.busy = 0;
		this.removeUnit(id);
		// Only one level is gained per kill, even if the experience covers several.
		if (player.exp>=calcExp() ){
			levelUp();
		}
	}
	/**
	 * Sum of the sizes of the first groups plus extra; groups 2 and extra 1 give 7+3+1 = 11.
	 */
	private int sumGroupSizes(int groups, int extra) {
		int sum = 0;
		for (int i = 0; i < groups; ++i) {
			sum += groupSizes[i];
		}
		return sum + extra;
	}
	
	/**
	 * Reads a 16-bit stat from an item's row in armData and scales it by grade: 1 adds 10%, 2 adds
	 * 18%, 3 adds 30%, 4 adds 50%, any other grade none. A value of 20 at grade 3 gives 26.
	 */
	public int getItemStat(int row, int column, int grade) {
		// Offset is (row*itemFieldCount + column + 1) * itemFieldSize, e.g. row 1, column 2 gives
		// (10+2+1)*2 = 26. Two bytes are read big-endian with a signed high byte.
		int offset = row * itemFieldCount * itemFieldSize + column * itemFieldSize + 1 * itemFieldSize;
		int value = this.armData[offset] << 8 | (this.armData[offset + 1] & 255);
		switch (grade) {
			case 1: {
				value = value * 110 / 100;
				break;
			}
			case 2: {
				value = value * 118 / 100;
				break;
			}
			case 3: {
				value = value * 130 / 100;
				break;
			}
			case 4: {
				value = value * 150 / 100;
				break;
			}
		}
		return value;
	}
	
	public int getSkillStat(int row, int column) {
		// Same layout as getItemStat but over skillTable with skillFieldCount and skillFieldSize.
		int offset = row * skillFieldCount * skillFieldSize + column * skillFieldSize + 1 * skillFieldSize;
		return skillTable[offset] << 8 | (skillTable[offset + 1] & 255);
	}
	
	/**
	 * Places the eight spell icons at the fixed gridX/gridY positions with 15-pixel cells.
	 */
	private void createSkillGrid() {
		Image[] icons = this.spellIcons;
		int[] sizes = new int[8];
		for (int i = 0; i < 8; ++i) {
			sizes[i] = 15;
		}
		this.skillGrid = new IconGrid(icons, 0, 0, 8, 1);
		this.skillGrid.setCellBounds(gridX, gridY, sizes, sizes);
		this.skillGrid.reset();
		this.skillGrid.drawFrame = false;
		this.skillGrid.blinking = true;
		this.skillGrid.setVisible(true);
		this.skillGrid.show();
	}
	
	/**
	 * Builds the ten stat lines in charStatNames order; the third shows calcExp(), the experience
	 * needed for the next level.
	 */
	private String[] buildStatLines() {
		String[] lines = new String[charStatNames.length];
		lines[0] = new StringBuffer().append(charStatNames[0]).append(":").append(this.player.level).toString();
		lines[1] = new StringBuffer().append(charStatNames[1]).append(":").append(this.player.exp).toString();
		lines[2] = new StringBuffer().append(charStatNames[2]).append(":").append(this.calcExp()).toString();
		lines[3] = new StringBuffer().append(charStatNames[3]).append(":").append(this.player.curHp).append("/").append(this.player.maxHp).toString();
		lines[4] = new StringBuffer().append(charStatNames[4]).append(":").append(this.player.mana).append("/").append(this.player.maxMana).toString();
		lines[5] = new StringBuffer().append(charStatNames[5]).append(":").append(this.player.stamina).append("/").append(this.player.maxStamina).toString();
		int bonus = 0;
		// Column 1 equal to 2 marks a spell whose value is added to the shown damage.
		if (this.getSkillStat(this.player.spellKind, 1) == 2) {
			bonus = this.getTotalValue(this.player.spellKind);
		}
		
		// Shown damage spans 80 to 120 percent of attack plus the bonus; attack 50 with no bonus
		// shows 40-60.
		lines[6] = new StringBuffer().append(charStatNames[6]).append(":").append(this.player.attack * 80 / 100 + bonus).append("-").append(this.player.attack * 120 / 100 + bonus).toString();
		lines[7] = new StringBuffer().append(charStatNames[7]).append(":").append(this.player.defense).toString();
		lines[8] = new StringBuffer().append(charStatNames[8]).append(":").append(this.player.hitRate).append("%").toString();
		lines[9] = new StringBuffer().append(charStatNames[9]).append(":").append(this.player.attrPoints).toString();
		return lines;
	}
	
	private String[] buildAttrLines() {
		String[] lines = new String[attrNames.length];
		lines[0] = new StringBuffer().append(attrNames[0]).append(" - ").append(this.player.strength).toString();
		lines[1] = new StringBuffer().append(attrNames[1]).append(" - ").append(this.player.agility).toString();
		lines[2] = new StringBuffer().append(attrNames[2]).append(" - ").append(this.player.vitality).toString();
		lines[3] = new StringBuffer().append(attrNames[3]).append(" - ").append(this.player.energy).toString();
		return lines;
	}
	
	/**
	 * Opens the bag screen (state 24). The portrait loads outside shop mode, the bag grid is
	 * always rebuilt and the equipment grid only when not shopping.
	 */
	private void initMenus() {
		if (!this.shopMode && this.portraitImage == null) {
			this.portraitImage = imageLoader.loadImage("/p.png");//角色属性加减图  角色图
		}
		this.bagMenu = this.createTabPanel(0);
		if (!this.shopMode) {
			this.equipMenu = this.createEquipGrid();
		}
		screenState = 24;
	}
	
    static String serverUrl = "http://10.0.0.172:80/jhxq/RC?";
    static String backupServerUrl = "http://game.example:8080/jhxq/RC?";
    /**
     * 0 sends forum requests to serverUrl and 1 to backupServerUrl; the connection menu sets it.
     */
    byte serverIndex;
    int tickCount = 0;
    String currentScript = new String();
    boolean mapSaveBlocked;
    static final int[] codes = {32, 48, 67, 32, 49, 65, 50};
    /**
     * Last value given to a variable by script command '8' or the extra panel; only a positive
     * value is written to the scene store.
     */
    int currentMapId;
    public static int[] statSnapshot = new int[3];
    public static int selectedAction;
    String[][] textPages = new String[3][10];
    static Image sharedImage;
    /**
     * Scene flags read from record 1 of "SCENE" plus roleId by openSceneSelect; byte s-1 is 1 once
     * scene s has been reached.
     */
    byte[] reachedScenes;
    /**
     * Whether the chosen role has a save; loadGame reads the save when true, and onSceneEnd uses
     * it once to put the saved position back.
     */
    boolean hasSaveData;
    int modeValue;
    IconGrid settingsMenu;
    long lastTickTime;

        // Dispatches a selection made in one of the on-screen menus.
        public void handleMenuEvent(Object source, int event, int row) {
            // Each branch compares source with one grid field, so a grid must still be held in its
            // field when it reports a selection.
            if (source == this.connectionMenu) {
                switch (this.connectionMenu.getSelectedIndex()) {
                case 0:
                    serverIndex = 0;
                    this.connectionMenu = null;
                    screenState = 36;
                    return;
                case 1:
                    serverIndex = 1;
                    this.connectionMenu = null;
                    screenState = 36;
                    return;
                }
                return;
            }
            if (source == this.forumMenu) {
                switch (this.forumMenu.getSelectedIndex()) {
                // Notices: a FETCH_NOTICE download whose text onStatus shows as a message. The
                // menus close and play resumes while it loads.
                case 0:
                    fetchMode = FETCH_NOTICE;
                    if (this.serverIndex == 0) {
                        this.connection.download(new StringBuffer().append(serverUrl).append("c=getNotify&j=").append("5").toString().trim());
                    } else {
                        this.connection.download(new StringBuffer().append(backupServerUrl).append("c=getNotify&j=").append("5").toString().trim());
                    }
                    this.forumMenu = null;
                    this.gameMenu = null;
                    screenState = 11;
                    return;
                // Forum: page 1 of type 0 messages, which onStatus shows in a form.
                case 1:
                    fetchMode = FETCH_READ;
                    if (this.serverIndex == 0) {
                        this.connection.download(new StringBuffer().append(serverUrl).append("c=getMSG&j=").append("5").append("&type=0&rc=5&page=1").toString().trim());
                    } else {
                        this.connection.download(new StringBuffer().append(backupServerUrl).append("c=getMSG&j=").append("5").append("&type=0&rc=5&page=1").toString().trim());
                    }
                    this.forumMenu = null;
                    this.gameMenu = null;
                    screenState = 11;
                    return;
                // Opens the post form; play resumes underneath.
                case 2:
                    showPostForm();
                    this.forumMenu = null;
                    this.gameMenu = null;
                    screenState = 11;
                    return;
                // Same request as the forum with type 1.
                case 3:
                    fetchMode = FETCH_READ;
                    if (this.serverIndex == 0) {
                        this.connection.download(new StringBuffer().append(serverUrl).append("c=getMSG&j=").append("5").append("&type=1&rc=5&page=1").toString().trim());
                    } else {
                        this.connection.download(new StringBuffer().append(backupServerUrl).append("c=getMSG&j=").append("5").append("&type=1&rc=5&page=1").toString().trim());
                    }
                    this.forumMenu = null;
                    this.gameMenu = null;
                    screenState = 11;
                    return;
                // Connection choice: row 0 uses serverUrl and row 1 backupServerUrl.
                case 4:
                    this.connectionMenu = new IconGrid(null, this.connectionModeItems, (screenWidth - 80) / 2, (screenHeight - 80) / 2, 2, 1, 80, true, true);
                    this.connectionMenu.centerX();
                    this.connectionMenu.centerY();
                    screenState = 37;
                    return;
                }
                return;
            }
            // Row 0 stores 5 in the "gs" variable and every other row stores 6. The value is then
            // written to record 2 of the store "SCENE" plus roleId.
            if (source == this.extraPanel) {
                NamedValue entry = new NamedValue();
                switch (this.extraPanel.getSelectedIndex()) {
                case 0:
                    entry = (NamedValue)scriptVariables.elementAt(findVariable("gs"));
                    entry.value = 5;
                    {
                        int gsIndex = findVariable("gs");
                        currentMapId = entry.value;
                        if (currentMapId > 0) {
                            try {
                                RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(this.roleId).toString(), true);
                                // getRecord(1) throws for a role with no scene flags yet, so the
                                // value is then kept in memory only.
                                store.getRecord(1);
                                for (int idx = 20; idx < scriptVariables.size(); idx = 1+ idx) {
                                }
                                flags[gsIndex - 20] = (byte)entry.value;
                                // record 1 holds the scene flags, record 2 the variables
                                if (store.getNumRecords() < 2) store.addRecord(flags, 0, flags.length);
                                else store.setRecord(2, flags, 0, flags.length);
                                store.closeRecordStore();
                            } catch (Exception ex) {
                            }
                        }
                        screenState = 11;
                        this.extraPanel = null;
                    }
                    break;
                default:
                    entry = (NamedValue)scriptVariables.elementAt(findVariable("gs"));
                    entry.value = 6;
                    {
                        int gsIndex = findVariable("gs");
                        currentMapId = entry.value;
                        if (currentMapId > 0) {
                            try {
                                RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(this.roleId).toString(), true);
                                store.getRecord(1);
                                for (int idx = 20; idx < scriptVariables.size(); idx = 1+ idx) {
                                }
                                flags[gsIndex - 20] = (byte)entry.value;
                                // record 1 holds the scene flags, record 2 the variables
                                if (store.getNumRecords() < 2) store.addRecord(flags, 0, flags.length);
                                else store.setRecord(2, flags, 0, flags.length);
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
            // Row 0 leaves the panel open; any other row closes it and resumes play.
            if (source == this.miniPanel) {
                switch (this.miniPanel.getSelectedIndex()) {
                case 0:
                    return;
                }
                this.miniPanel = null;
                screenState = 11;
                return;
            }
            if (source == this.travelMenu) {
                // Rows count from 0 and scene numbers from 1.
                int s = this.travelMenu.getSelectedIndex() + 1;
                System.out.println(new StringBuffer().append("idididididid=").append(s).toString());
                if (this.currentMapId != s) {
                    // Every variable named "s" in any case is set to 0 before travelling.
                    for (int idx = 0; idx < scriptVariables.size(); idx = 1+ idx) {
                        NamedValue entry = (NamedValue)scriptVariables.elementAt(idx);
                        if (entry.name.toLowerCase().compareTo("s") == 0) {
                            entry.value = 0;
                        }
                    }
                    System.out.println(new StringBuffer().append("id=").append(s).toString());
                    // reachedScenes needs an entry for each row, and the destination must be
                    // marked 1. Rows 2, 5, 8 and 11 only show a message. Row 4 loads a map with no
                    // script, and from row 6 on the map file number and the script number differ
                    // (6 loads /5.pak with /6.s).
                    if (this.reachedScenes[s - 1] == 1) {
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
            if (source == this.menu) {
                switch (row) {
                case 0:
                    // Toggle music on or off
                    if (this.frameImages != null) {
                        if (storage[0] == 1) {
                            this.audio.stopPlayer(0);
                            storage[0] = 0;
                        } else {
                            this.audio.playTrack(0);
                            storage[0] = 1;
                        }
                    } else if (storage[0] == 1) {
                        this.audio.stopPlayer(1);
                        storage[0] = 0;
                    } else {
                        this.audio.playTrack(1);
                        storage[0] = 1;
                    }
                    updateLabel();
                    saveSettings();
                    // The music setting stays open, in state 48 from the main menu or 49 from the
                    // game menu, told apart by frameImages.
                    if (this.frameImages != null) {
                        screenState = 48;
                        return;
                    }
                    screenState = 49;
                    return;
                }
                return;
            }
            // Rows 0-2 are the three character tabs; openShop calls this with row 1 to reuse the
            // bag screen. Rows 3 and 4 open the help image and a stat snapshot screen 40.
            if (source == this.characterMenu) {
                switch (row) {
                case 0:
                    this.statList = new IconGrid(null, buildStatLines(), 30, 25, 7, 1, 120, true, true);
                    this.statList.setVisible(true);
                    this.statList.textColor = COLOR_WHITE;
                    this.statList.enabled = false;
                    this.statList.drawFrame = false;
                    this.menuPanel = new IconGrid(null, buildAttrLines(), 25, 85, 4, 1, 100, true, true);
                    this.menuPanel.setVisible(true);
                    this.menuPanel.drawFrame = false;
                    screenState = 17;
                    return;
                case 1:
                    initMenus();
                    return;
                case 2:
                    this.skillTreeImage = imageLoader.loadImage("/sk.png");
                    this.lockedImage = imageLoader.loadImage("/mk.png");
                    createSkillGrid();
                    screenState = 28;
                    return;
                case 3:
                    if (this.helpImage == null) {
                        this.helpImage = imageLoader.loadImage("/help.png");
                    }
                    screenState = 39;
                    return;
                case 4:
                    statSnapshot[0] = player.exp;
                    statSnapshot[1] = player.level;
                    statSnapshot[2] = player.gold;
                    screenState = 40;
                    return;
                }
                return;
            }
            if (source == this.settingsMenu) {
                selectedAction = row;
                screenState = 51;
                return;
            }
            if (source == this.gameMenu) {
                int idx;
                switch (row) {
                case 0:
                    this.gameMenu = null;
                    screenState = 11;
                    return;
                case 1:
                    this.forumMenu = new IconGrid(null, this.forumMenuItems, (screenWidth - 80) / 2, (screenHeight - 80) / 2, 5, 1, 80, true, true);
                    this.forumMenu.centerX();
                    this.forumMenu.centerY();
                    screenState = 36;
                    return;
                case 2:
                    if (this.helpImage == null) {
                        this.helpImage = imageLoader.loadImage("/help.png");
                    }
                    screenState = 39;
                    return;
                case 3:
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
                    // The message is painted before saveGame so its text shows during the write;
                    // it then closes after 5 seconds or on a key.
                    showMessage("正在保存数据...", 5000, false);
                    if (screenState != -1) {
                        repaintScreen();
                    }
                    saveGame();
                    return;
                // clearScene drops the map and returns to the title.
                case 5:
                    clearScene();
                    return;
                default:
                    return;
                }
            }
            // Rows 0 and 2 show introTexts[0] and [1] as scrolling white text in state 102; row 1
            // shows the key help image.
            if (source == this.helpPanel) {
                switch (row) {
                case 0:
                    this.alertPanel = new IconGrid(null, wrapText2(introTexts[0], screenWidth - 18), -2, 5, 12, 1, screenWidth, true, true);
                    this.alertPanel.enabled = false;
                    this.alertPanel.textColor = COLOR_WHITE;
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
                    this.alertPanel = new IconGrid(null, wrapText2(introTexts[1], screenWidth - 18), -2, -5, 12, 1, screenWidth, true, true);
                    this.alertPanel.enabled = false;
                    this.alertPanel.textColor = COLOR_WHITE;
                    this.alertPanel.drawFrame = false;
                    this.alertPanel.scrolling = true;
                    screenState = 102;
                    return;
                }
                return;
            }
            // player.attrPoints counts unspent attribute points; the branch is skipped at 0 and
            // each spend takes exactly one point.
            if (source == this.menuPanel && player.attrPoints > 0) {
                // Spend one attribute point on the selected attribute
                switch (this.menuPanel.getSelectedIndex()) {
                case 0:
                    player.attack = player.attack * 103 / 100;
                    player.strength = 1+ player.strength;
                    break;
                case 1:
                    player.defense = player.defense * 102 / 100;
                    // hitRate never goes above 100 through this path.
                    if (player.hitRate < 100) {
                        player.hitRate = 1+ player.hitRate;
                    }
                    player.agility = 1+ player.agility;
                    break;
                case 2:
                    player.maxStamina = player.maxStamina * 104 / 100;
                    // maxHp is worked out from the already raised maxStamina: maxStamina 100
                    // becomes 104 and maxHp becomes 108.
                    player.maxHp = player.maxStamina * 104 / 100;
                    player.vitality = 1+ player.vitality;
                    break;
                case 3:
                    player.maxMana = player.maxMana * 103 / 100;
                    player.energy = 1+ player.energy;
                    break;
                }
                player.attrPoints--;
                this.statList.labels = buildStatLines();
                this.menuPanel.labels = buildAttrLines();
                return;
            }
            if (source == this.dialogBox) {
                switch (row) {
                case 0:
                    // The title resources are released before the game loads.
                    this.roleMenu = null;
                    this.backgroundImage = null;
                    this.mapPreview = null;
                    this.frameImages = null;
                    this.dialogBox = null;
                    this.sharedImage = null;
                    System.gc();
                    this.audio.stopPlayer(0);
                    loadGame(this.hasSaveData);
                    // loadGame clears the last scene, which loads the title images again; the
                    // music switch tells play from the title by frameImages being null.
                    this.frameImages = null;
                    screenState = 99;
                    return;
                case 1:
                    // Deleting a role removes its stores and rebuilds the role list.
                    removeEntry(this.roleId);
                    this.dialogBox = null;
                    showRoleSelect();
                    screenState = 38;
                    return;
                default:
                    return;
                }
            }
            if (source == this.roleMenu) {
                // Row 0 is the new-role row and opens a form for a name of up to 6 characters;
                // other rows pick that role and open the enter/delete choice.
                if (this.roleMenu.getSelectedIndex() == 0) {
                    Form form = new Form("新建角色");
                    this.inputField = new TextField("输入玩家名字:", "", 6, TextField.ANY);
                    form.append(this.inputField);
                    form.addCommand(this.okCommand);
                    form.addCommand(this.backCommand);
                    form.setCommandListener(this);
                    App.display.setCurrent(form);
                    return;
                }
                currentRole = this.roleMenu.labels[this.roleMenu.getSelectedIndex()];
                // The role id is the first space-separated field of the row label; saved data is
                // looked for in the store "ROLE" plus that id.
                this.roleId = splitField(currentRole, 1, " ");
                this.hasSaveData = hasRecordStore(new StringBuffer().append("ROLE").append(this.roleId).toString());
                int idx = this.roleMenuItems.length;
                String[] items = new String[idx];
                for (int idx2 = 0; idx2 < this.roleMenuItems.length; idx2 = 1+ idx2) {
                    items[idx2] = this.roleMenuItems[idx2];
                }
                this.dialogBox = new IconGrid(null, items, 22, 12, this.roleMenuItems.length, 1, 70, true, true);
                this.dialogBox.centerY();
                this.dialogBox.show();
                this.dialogBox.setVisible(true);
                screenState = 50;
                return;
            }
            if (source == this.itemMenu) {
                // A move right past the shop list (event -2) moves focus to the bag; a move left
                // past the bag (event -1) moves focus to equipment when shopMode is false, and to
                // the shop otherwise.
                if (event == -2) {
                    this.bagMenu.show();
                    return;
                }
                // event 0 or above is a selection; empty shop cells (-1) are ignored.
                if (event >= 0 && this.slotIndexMap[this.itemMenu.getSelectedIndex()] >= 0) {
                    showTradeMenu(this.slotIndexMap[this.itemMenu.getSelectedIndex()]);
                    return;
                }
                return;
            }
            if (source == this.bagMenu) {
                if (event == -1) {
                    if (!this.shopMode) {
                        this.equipMenu.show();
                        return;
                    }
                    this.itemMenu.show();
                    return;
                }
                if (event >= 0 && bagItems[this.bagMenu.getSelectedIndex()] >= 0) {
                    showTradeMenu(bagItems[this.bagMenu.getSelectedIndex()]);
                    return;
                }
                return;
            }
            if (source == this.equipMenu) {
                if (equipItems[this.equipMenu.getSelectedIndex()] >= 0) {
                    showTradeMenu(equipItems[this.equipMenu.getSelectedIndex()]);
                    return;
                }
                return;
            }
            if (source == this.skillGrid) {
                showSkillDetails();
                return;
            }
            // Row 0 is the action (use, unequip, buy or sell) and row 1 drop or cancel, decided by
            // which label array the menu was built with.
            if (source == this.buyMenu) {
                switch (this.buyMenu.getSelectedIndex()) {
                case 0:
                    if (this.buyMenu.labels.equals(this.useDropItems)) {
                        int idx = this.bagMenu.getSelectedIndex();
                        // Items whose group is not an equipment slot are consumed: clearSlot
                        // applies their effect once.
                        int validIndex = findValidTypeIndex((byte)segmentAt(bagItems[idx]));
                        byte usedItem = bagItems[idx];
                        if (validIndex < 0) {
                            clearSlot(idx);
                            refreshStats();
                        } else if (player.level < getItemStat(bagItems[idx], 3, 0)) {
                            showMessage("等级未达到", 1000, false);
                        } else {
                            // Equip the item, moving any item already in that slot back into the bag
                            byte equipType = -1;
                            Image equipImage = null;
                            byte equipGrade = 0;
                            // An equipment slot holding an item id above 0 swaps that item back
                            // into the bag slot together with its icon and grade.
                            if (equipItems[validIndex] > 0) {
                                equipType = equipItems[validIndex];
                                equipImage = this.equipMenu.images[validIndex];
                                equipGrade = equipGrades[validIndex];
                            }
                            equipItems[validIndex] = bagItems[idx];
                            this.equipMenu.images[validIndex] = this.bagMenu.images[idx];
                            equipGrades[validIndex] = bagGrades[idx];
                            // Runs before the bag slot is overwritten, because a positive sign
                            // reads the grade from bagGrades[idx].
                            applyItemEffect(bagItems[idx], 1, idx);
                            if (equipType >= 0) {
                                bagItems[idx] = equipType;
                                bagGrades[idx] = equipGrade;
                                this.bagMenu.images[idx] = equipImage;
                                applyItemEffect(equipType, -1, validIndex);
                            } else {
                                bagItems[idx] = -1;
                                this.bagMenu.images[idx] = null;
                                bagGrades[idx] = 0;
                            }
                        }
                        this.buyMenu = null;
                        this.bagMenu.show();
                        // An item whose column 0 is 5 marks the current cell on the current map
                        // and script as the return point; two simulated left soft key presses
                        // close the open screens, /start.s is loaded and activeSlot becomes 1.
                        if (getItemStat(usedItem, 0, 0) == 5) {
                            this.activeSlot = -1;
                            this.pendingY = -1;
                            this.pendingX = -1;
                            this.mapLabel = this.currentLabel;
                            this.mapTitle = this.currentFile;
                            // Both values were just set to -1, so they are always recomputed here
                            // as grid cells: mapX 100 with cellWidth 16 gives 6.
                            if (this.pendingX == -1) {
                                this.pendingX = player.mapX / this.cellWidth;
                            }
                            if (this.pendingY == -1) {
                                this.pendingY = player.mapY / this.cellHeight;
                            }
                            keyPressed(keySoftLeft);
                            keyPressed(keySoftLeft);
                            loadScript(imageLoader, "/start.s");
                            this.activeSlot = 1;
                        }
                        // An item whose column 0 is 6 sets gameOver.
                        if (getItemStat(usedItem, 0, 0) != 6) {
                            return;
                        }
                        this.gameOver = true;
                        return;
                    }
                    if (this.buyMenu.labels.equals(this.unequipDropItems)) {
                        int idx = this.equipMenu.getSelectedIndex();
                        // Unequipping needs a free bag slot; with a full bag the item stays
                        // equipped.
                        int slot = addItem(equipItems[idx], false);
                        if (slot >= 0) {
                            applyItemEffect(equipItems[idx], -1, idx);
                            equipItems[idx] = -1;
                            this.bagMenu.images[slot] = this.equipMenu.images[idx];
                            this.equipMenu.images[idx] = null;
                            bagGrades[slot] = equipGrades[idx];
                            equipGrades[idx] = 0;
                        }
                        this.buyMenu = null;
                        this.equipMenu.show();
                        return;
                    }
                    if (this.buyMenu.labels.equals(this.buyItems)) {
                        byte itemType = this.slotIndexMap[this.itemMenu.getSelectedIndex()];
                        if (this.confirmAction > 0) {
                            screenState = 60;
                            return;
                        }
                        // player.gold is the money checked against the price in column 2; it
                        // is only taken when addItem finds a slot.
                        if (player.gold >= getItemStat(itemType, 2, 0)) {
                            int slot = addItem(itemType, false);
                            if (slot >= 0) {
                                player.gold -= getItemStat(itemType, 2, 0);
                                bagGrades[slot] = 0;
                            }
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
                        // Selling returns half the graded price: a 100-gold item at grade 1 sells
                        // for 110/2 = 55.
                        player.gold += getItemStat(bagItems[idx], 2, bagGrades[idx]) / 2;
                        bagItems[idx] = -1;
                        bagGrades[idx] = 0;
                        this.bagMenu.images[idx] = null;
                        refreshStats();
                        this.buyMenu = null;
                        this.bagMenu.show();
                        return;
                    }
                    return;
                case 1:
                    // Dropping from the bag discards the item without any effect; dropping from
                    // equipment first removes its bonuses.
                    if (this.buyMenu.labels.equals(this.useDropItems)) {
                        bagItems[this.bagMenu.getSelectedIndex()] = -1;
                        bagGrades[this.bagMenu.getSelectedIndex()] = 0;
                        this.bagMenu.images[this.bagMenu.getSelectedIndex()] = null;
                        this.bagMenu.show();
                        refreshStats();
                    } else if (this.buyMenu.labels.equals(this.unequipDropItems)) {
                        applyItemEffect(equipItems[this.equipMenu.getSelectedIndex()], -1, this.equipMenu.getSelectedIndex());
                        equipGrades[this.equipMenu.getSelectedIndex()] = 0;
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
         * Returns the position of type in validItemTypes, which is the equipment slot for that
         * item group, or -1.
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











	/**
	 * Item columns listed in the trade menu; column c is labelled upgradeRequirementLabels[c-3].
	 */
	static final int[] statIndices = { 3, 4, 5, 6, 7, 8, 9 };








	// Applies an item's stat bonuses; a negative sign removes them again
	private void applyItemEffect(int itemId, int sign, int slot)
	{
		// With sign +1 the item comes from a bag slot, with -1 it leaves an equipment slot, and
		// the grade is read from the matching array.
		byte grade = bagGrades[slot];
		if (sign < 0)
		{
			grade = equipGrades[slot];
		}
		// Column 1 equal to 0 marks a consumable, whose columns 4, 5 and 9 restore HP, mana and
		// stamina up to their maximums; other items raise or lower the maximums instead.
		if (getItemStat(itemId, 1, 0) == 0)
		{
			restoreHp(sign * getItemStat(itemId, 4, grade));
			restoreMana(sign * getItemStat(itemId, 5, grade));
			restoreStamina(sign * getItemStat(itemId, 9, grade));
		}
		else
		{
			player.maxHp += (sign * getItemStat(itemId, 4,
					grade));
			player.maxMana += (sign * getItemStat(itemId, 5,
					grade));
			player.maxStamina += (sign * getItemStat(itemId, 9,
					grade));
		}
		// Attack, defence and hit rate (columns 6, 7 and 8) change for every item, scaled by
		// grade.
		player.attack += (sign * getItemStat(itemId, 6,
				grade));
		player.defense += (sign * getItemStat(itemId, 7,
				grade));
		player.hitRate += (sign * getItemStat(itemId, 8,
				grade));
		// Only the upper bound is clamped; removing a bonus can push hitRate down without limit.
		if (player.hitRate > 100)
		{
			player.hitRate = 100;
		}
	}
 /** 角色是否可以向对手挑战 */
	boolean canFlee;
	int stepCount;
	int turnCount;
	int scrollOffset;
	/**
	 * Opens the detail panel for the selected skill. A note longer than one character is shown as
	 * is; otherwise the text is built from the level or required level, the mana cost and the
	 * value of the effect type in column 8 (0 or less damage, 1 HP, 2 mana, 3 stamina, 4 all),
	 * each only when its column is positive. The first row holds the upgrade status that
	 * keyPressed checks before spending a point.
	 */
	private void showSkillDetails()
	{
		int i = skillGrid.getSelectedIndex();
		if (skillNotes[i].length() > 1)
		{
			String text = "";
			text += skillNotes[i];
			String[] words = new String[1];

			words[0] = describeStatus(i);
			skillPanel = new IconGrid(skillNames[i] + "\n"
					+ text, words, 0, 0, words.length, 1,
					100, true, true);
			skillPanel.textColor = COLOR_WHITE;
			skillPanel.setVisible(true);
			skillPanel.centerY();
			skillPanel.selected = -1;
			skillPanel.show();
		}
		else
		{
			String detailText = "";
			String[] words = null;
			if (spellLevels[i] > 0)
			{
				words = new String[1];
				words[0] = describeStatus(i);
				detailText += skillInfoLabels[1] + ":"
						+ spellLevels[i] + "\n";
			}
			else
			{
				words = new String[2];
				words[0] = describeStatus(i);
				words[1] = skillInfoLabels[0] + ":"
						+ getSkillStat(i, 3);
			}


			if (getSkillStat(i, 5) > 0)
			{
				detailText += skillInfoLabels[3] + ":"
						+ getSkillStat(i, 5);
			}
			int effectType = getSkillStat(i, 8);
			if (effectType <= 0 && getSkillStat(i, 6) > 0)
			{
				detailText += "\n"
						+ skillInfoLabels[4] + ":"
						+ getTotalValue(i);
			}
			else if (effectType == 1 && getSkillStat(i, 6) > 0)
			{
				detailText += "\n"
						+ skillInfoLabels[5] + ":"
						+ getTotalValue(i);
			}
			else if (effectType == 2 && getSkillStat(i, 6) > 0)
			{
				detailText += "\n"
						+ skillInfoLabels[6] + ":"
						+ getTotalValue(i);
			}
			else if (effectType == 3 && getSkillStat(i, 6) > 0)
			{
				detailText += "\n"
						+ skillInfoLabels[7] + ":"
						+ getTotalValue(i);
			}
			else if (effectType == 4 && getSkillStat(i, 6) > 0)
			{
				detailText += "\n"
						+ skillInfoLabels[8] + ":"
						+ getTotalValue(i);
			}





			skillPanel = new IconGrid(skillNames[i] + "\n"
					+ detailText, words, 0, 0, words.length, 1,
					100, true, true);

			skillPanel.textColor = COLOR_WHITE;
			skillPanel.setVisible(true);
			skillPanel.centerY();
			skillPanel.selected = -1;
			skillPanel.show();
		}
	}


	/**
	 * Returns upgradeLabels[2] when the player's level is below column 3, [1] when the skill has
	 * reached its maximum in column 4, [0] when its prerequisite in column 2 is learned or absent,
	 * and [2] otherwise.
	 */
	private String describeStatus(int i)
	{
		if (player.level < getSkillStat(i, 3))
		{
			return upgradeLabels[2];
		}
		else if (spellLevels[i] >= getSkillStat(i, 4))
		{
			return upgradeLabels[1];
		}
		int requiredSkill = getSkillStat(i, 2);
		// 999 marks a skill with no prerequisite; any other value indexes spellLevels.
		if (requiredSkill == 999)
		{
			return upgradeLabels[0];
		}
		else if (spellLevels[requiredSkill] > 0)
		{
			return upgradeLabels[0];
		}
		else
		{
			return upgradeLabels[2];
		}

	}

	/**
	 * Starts from column 6 and compounds column 7 percent once per level above 1: base 10 with 20%
	 * at level 3 gives 10*120/100 = 12, then 12*120/100 = 14.
	 */
	public int getTotalValue(int i)
	{
		int v = getSkillStat(i, 6);
		for (int r = 1; r < spellLevels[i]; r++)
		{
			v = v * (100 + getSkillStat(i, 7)) / 100;
		}
		return v;
	}

	/**
	 * Builds the description and two-row action menu for itemId from focus and shopMode: bag focus
	 * gives use/drop or, in the shop, sell at half price; otherwise unequip/drop or, in the shop,
	 * buy at full price. Stat lines list each positive statIndices column, and an item with none
	 * shows its note.
	 */
	private void showTradeMenu(int itemId)
	{
		String[] menuItems = null;
		byte grade = 0;
		int divisor = 1;
		if (bagMenu.isActive())
		{

			if (!shopMode)
			{
				menuItems = useDropItems;
			}
			else
			{
				divisor = 2;
				menuItems = sellItems;
			}
			grade = bagGrades[bagMenu.getSelectedIndex()];
		}
		else
		{

			if (!shopMode)
			{
				menuItems = unequipDropItems;
				grade = equipGrades[equipMenu.getSelectedIndex()];
			}
			else
			{
				menuItems = buyItems;
			}
		}

		String statText = "";
		// The first stat index is always read at grade 0, the rest at the item's grade.
		for (int k = 0; k < statIndices.length; k++)
		{
			int value = 0;
			if (k == 0)
			{
				value = getItemStat(itemId, statIndices[k], 0);
			}
			else
			{
				value = getItemStat(itemId, statIndices[k], grade);
			}
			if (value > 0)
			{
				statText = statText + upgradeRequirementLabels[statIndices[k] - 3]
						+ ":" + value + "\n";
			}
		}

		// A length of 1 or less means no stat line was added; otherwise the trailing newline is
		// dropped.
		if (statText.length() <= 1)
		{
			statText = itemNotes[itemId];
		}
		else
		{
			statText = statText.substring(0, -1 + statText.length());
		}
		String description = null;
		String[] gradeNames = { "青铜装备", "水晶装备", "黄金装备", "暗金装备", };

		if (!shopMode)
		{
			if (grade == 0)
			{
				description = itemNames[itemId] + '\n' + statText;
			}
			else
			{
				// gradeNames[grade - 1] assumes a grade of 1 to 4.
				description = itemNames[itemId] + '\n'
						+ gradeNames[grade - 1] + '\n'
						+ statText;
			}
		}
		else
		{
			if (grade == 0)
			{
				description = itemNames[itemId] + "\n价格:"

						+ getItemStat(itemId, 2, grade)
						/ divisor + "金币" + '\n'
						+ statText;
			}
			else
			{
				description = itemNames[itemId]
						+ "\n" + gradeNames[grade - 1]
						+ '\n'
						+ "价格:"
						+ getItemStat(itemId, 2, grade)
						/ divisor
						+ "金币"
						+ '\n'
						+ statText;
			}
		}
		buyMenu = new IconGrid(description, menuItems, 0, 3, 2, 1,

				100, true, true);
		buyMenu.centerY();
		buyMenu.reset();
		buyMenu.align = IconGrid.ALIGN_CENTER;
		// The text colour follows the item grade.
		buyMenu.textColor = buyMenu.gradeColor(grade);
		buyMenu.show();
	}

	public void restoreHp(int v)
	{
		player.curHp += v;
		if (player.curHp > player.maxHp)
		{
			player.curHp = player.maxHp;
		}
	}
	/**
	 * Stamina is only restored while player.visible is false, and never above the maximum.
	 */
	public void restoreStamina(int v)
	{
		if (!player.visible)
		{
			player.stamina += v;
			if (player.stamina > player.maxStamina)
			{
				player.stamina = player.maxStamina;
			}

		}
	}

	public void restoreMana(int v)
	{
		player.mana += v;
		if (player.mana > player.maxMana)
		{
			player.mana = player.maxMana;
		}
	}

	/**
	 * serviceRepaints waits until paint has run, so the caller continues with the new frame
	 * already drawn.
	 */
	public void repaintScreen()
	{
		repaint();
		this.serviceRepaints();
	}
	public void repaintRegion(int n, int n2, int n3, int n4)
	{
		repaint(n, n2, n3, n4);
		this.serviceRepaints();
	}

	/**
	 * Runs only in state 5. Earlier flags win, so downHeld overrides every other key. The player
	 * updates once per call even with no key held.
	 */
	public void updateKeys()
	{
		if (gameState != 5)
		{
			return;
		}
		if (downHeld)
		{
			this.handleMove(3);
		}
		else
		{
			if (upHeld)
			{
				this.handleMove(1);
			}
			else if (rightHeld)
			{
				this.handleMove(2);
			}
			else if (leftHeld)
			{
				this.handleMove(4);
			}
			else if (actionKey)
			{
				stepCount++;
				turnCount++;
			}
		}
		player.update();
	}

	/**
	 * Updates one on-screen enemy per play frame: within 4 cells horizontally it turns toward the
	 * player and may start an attack, otherwise within 4 cells vertically likewise. It then steps
	 * if its path is free, turns at random when blocked, and also turns at random about once in 30
	 * frames.
	 */
	public boolean moveEnemy(final Unit unit)
	{
		unit.update();
		if (!unit.active)
		{
			return false;
		}
		// Distances are in whole cells: 40 pixels with 16-pixel cells is 2.
		int deltaX = Math.abs((unit.mapX - player.mapX))
				/ cellWidth;
		int deltaY = Math.abs((unit.mapY - player.mapY))
				/ cellHeight;
		byte savedDirection = unit.direction;

		if (deltaX <= 4 && deltaX > 0)
		{
			if (unit.mapX > player.mapX)
			{
				unit.setDirection(2);
			}
			else if (unit.mapX < player.mapX)
			{
				unit.setDirection(4);
			}

			// nextInt() % 3 == 1 holds about once in six calls.
			if (GameCanvas.random.nextInt() % 3 == 1)
			{
				if (unit.attack > 0&&unit.curHp>=1000)
				{
					// Higher attack shortens the action: attack 100 gives 2000 - 200 = 1800.
					unit.startAction((byte) 2, 2000-unit.attack*2);

				}
			}
		}
		else if (deltaY <= 4 && deltaY > 0)
		{
			if (unit.mapY > player.mapY)
			{
				unit.setDirection(3);
			}
			else if (unit.mapY < player.mapY)
			{
				unit.setDirection(1);
			}


			// nextInt() % 2 == 1 holds about once in four calls.
			if (GameCanvas.random.nextInt() % 2 == 1)
			{
				if (unit.attack > 0&&unit.curHp>=5000)
				{
					unit.startAction((byte) 2, 2000-unit.attack*2);
				}
			}
		}
		// Returns true only when the move is blocked, blocked is false, canFlee holds and
		// collidedId is positive; the caller acts on that.
		if (!canPlace(unit))
		{
			if (!blocked && canFlee)
			{
				if (collidedId > 0)
				{

					if (GameCanvas.random.nextInt() % 3 == 1)
					{
						if (unit.attack > 0)
						{
							unit.startAction(Unit.ACTION_ATTACK, 200);
						}
					}

					return true;
				}
				unit.direction = savedDirection;
				maybeTurn(unit, 1);
				return false;
			}
			maybeTurn(unit, 1);
			if (canPlace(unit))
			{
				advanceAnimation(unit);
			}
		}
		else
		{

			advanceAnimation(unit);
		}
		if (unit.active)
		{
			maybeTurn(unit, 30);
		}
		return false;
	}


	/**
	 * Sends "LSO " followed by msg as a text message to num. Returns true only when the send
	 * succeeded and the connection closed; a failure to open returns false.
	 */
	public boolean sendSms(String num, String msg)
	{
		MessageConnection conn = null;
		boolean result = true;
		try
		{
			String address = "sms://" + num;

			conn = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) conn
					.newMessage(MessageConnection.TEXT_MESSAGE);

			message.setAddress(address);
			message.setPayloadText("LSO " + msg);

			conn.send(message);
		}
		catch (Throwable t)
		{
			result = false;
		}

		if (conn != null)
		{
			try
			{
				conn.close();
				return result;
			}
			catch (Exception e)
			{
				return false;
			}
		}

		return false;
	}
	/**
	 * Closes the current message and returns to the screen that was current when showMessage
	 * opened it, or to play when that was the message screen itself; gameState 3 lets scripts
	 * continue.
	 */
	private void finishMessage()
	{
		messagePanelFrameCount = 0;
		pendingText = "";
		messageBox = null;
		menuSub = null;
		gameState = 3;
		if (screenState == defaultMode)
		{
			screenState = 11;
		}
		else
		{
			screenState = defaultMode;
		}
		repaintScreen();
	}


	/**
	 * Extra text painted over a message; finishMessage clears it.
	 */
	String pendingText = "";


	/**
	 * Draws the purchase prompt for confirmAction 1 (buying an item) or 2 (revival), with the keys
	 * that accept or cancel it.
	 */
	public void drawPrompt(Graphics graphics)
	{
		final int width = 176;
		final int height = 208;
		// The layout assumes a fixed 176x208 screen; each y is the bottom of its line of text.
		graphics.setColor(0x733e);
		graphics.fillRect(5, 5, width - 10, height - 10);
		graphics.setColor(0x6dcff6);
		graphics.fillRect(8, 8, width - 16, height - 16);
		graphics.setColor(COLOR_RED);
		if (confirmAction == 1)
		{
			graphics.drawString("金币不够？不想回城？", width / 2, height / 2 - 65, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("按*键可发送短信", width / 2, height / 2 - 45, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("立刻购买你需要的物品.", width / 2, height / 2 -25, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("短信资费: 1元/条.", width / 2, height / 2 -5, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("按#键取消并返回游戏", width / 2, height / 2 +15, Graphics.HCENTER | Graphics.BOTTOM);
		}
		else if (confirmAction == 2)
		{
			graphics.drawString("刚才的地图再跑一遍？烦！", width / 2, height / 2 - 65, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("按*键可发送短信", width / 2, height / 2 -45, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("从原地复活继续杀怪.", width / 2, height / 2 -25, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("短信资费: 1元/条.", width / 2, height / 2 -5, Graphics.HCENTER | Graphics.BOTTOM);
			graphics.drawString("按#键取消并退出游戏", width / 2, height / 2 +15, Graphics.HCENTER | Graphics.BOTTOM);
		}
		graphics.drawString("加入qq群12345678", width / 2, height / 2 +40, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawString("有机会获取更多游戏!", width / 2, height / 2 + 56, Graphics.HCENTER | Graphics.BOTTOM);
	}

 
	
	public Random rng;
	
	/** 开关选项的显示文字 */
	static final String[] onOffLabels = {"\u5f00", "\u5173"};
	
	/** 设置菜单的选项文字 */
	static final String[] optionLabels = {"\u97f3\u4e50\u97f3\u6548"};
	
	static final int[] charCodes = {32, 48, 67, 32, 49, 65, 50};
	
	
	static final byte SPECIAL_ID = 101;
	


	
	/** 帧缓冲区的Alpha 信息 */
	static int[][] alphaMasks = new int[3][1]; 
	
	/** 帧缓冲区的像素信息 */
	static int[][] pixelBuffers = new int[3][1];
	
	/** 帧宽度 */
	static int[] frameWidths = new int[3];
	
	/** 帧高度*/
	static int[] frameHeights = new int[3];
	
		
	
	
	
			
	
	
	
	/** 当前角色所处的地图单元 */
	int lastCell;
	
	
	
	/**
	 * Two 32x32 HUD buttons: [0] while rage is building, [1] when rage is full or rage mode is on.
	 */
	Image[] buttonImages;
	
	
	/** 
	 * 绘制一帧静态的可以半透明的图片
	 * @param g
	 * @param background
	 * @param source
	 * @param x
	 * @param y
	 * @param xOffset
	 * @param yOffset
	 * @param tintMode
	 * @param seqIndex
	 * @param storeToImage
	 * @return 输出图片
	 */
	public Image drawTintedFrame(Graphics g, Image background, Image source,int x, int y,
	    int xOffset,int yOffset,int tintMode, int seqIndex,boolean storeToImage) 
	{
		int[] masks; 
		int[] pixels;
		 // Returns null without drawing when the frame would not lie fully on screen.
		 if(x<0||y<0||x>GameCanvas.screenWidth-frameWidths[seqIndex]-1||
			y>GameCanvas.screenHeight-frameHeights[seqIndex]-1)return null;
		pixels = pixelBuffers[seqIndex];
		
		// Background pixels are read only when the offset rectangle lies inside background;
		// otherwise the buffer keeps what the previous call left in it.
		if( x+xOffset>0&&y+yOffset>0&&
		  x+xOffset+frameWidths[seqIndex]<background.getWidth()&&y+yOffset+frameHeights[seqIndex]<background.getHeight()) 
		     background.getRGB(pixels, 0, frameWidths[seqIndex], x+xOffset, y+yOffset,
		     frameWidths[seqIndex], frameHeights[seqIndex]);
		masks = alphaMasks[seqIndex];
		
		// Only whole groups of ten pixels are processed: for a 15x15 frame, pixels 220 to 224 keep
		// the background colour.
		int length = frameWidths[seqIndex] * frameHeights[seqIndex] / 10 * 10;
		
		for (int i = 0; i < length; i+=10) 
		{
		        // A mask entry equal to GameCanvas.transparentMask yields pixel 0, which is fully
		        // transparent because drawRGB and createRGBImage are called with alpha processing
		        // on. Other entries carry their weight in bits 16 and up.
		        if (masks[i]!= GameCanvas.transparentMask) 
				    pixels[i] = blendColor(pixels[i], tintMode, masks[i]>>16);
		       else pixels[i] = 0;
			    
			   if (masks[i+1]!= GameCanvas.transparentMask)
			      pixels[i+1] = blendColor(pixels[i+1], tintMode, masks[i+1]>>16);
			   else pixels[i+1] = 0;
			   
			   if(masks[i+2]!= GameCanvas.transparentMask)
			    pixels[i+2] = blendColor(pixels[i+2], tintMode, masks[i+2]>>16);
			   else pixels[i+2] = 0;
			   
			   if(masks[i+3]!= GameCanvas.transparentMask)
			    pixels[i+3] = blendColor(pixels[i+3], tintMode, masks[i+3]>>16);
			   else  pixels[i+3] = 0;
			   
			   
			   if(masks[i+4]!= GameCanvas.transparentMask)
			    pixels[i+4] = blendColor(pixels[i+4], tintMode, masks[i+4]>>16);
			   else pixels[i+4] = 0;
			    
			   if(masks[i+5]!= GameCanvas.transparentMask)
			    pixels[i+5] = blendColor(pixels[i+5], tintMode, masks[i+5]>>16);
			   else pixels[i+5] = 0;

			    if(masks[i+6]!= GameCanvas.transparentMask)
			    pixels[i+6] = blendColor(pixels[i+6], tintMode, masks[i+6]>>16);
			   else pixels[i+6] = 0;
			    
			   if(masks[i+7]!= GameCanvas.transparentMask)
			    pixels[i+7] = blendColor(pixels[i+7], tintMode, masks[i+7]>>16);
			   else pixels[i+7] = 0;
			   
			   if(masks[i+8]!= GameCanvas.transparentMask)
			    pixels[i+8] = blendColor(pixels[i+8], tintMode, masks[i+8]>>16);
			   else pixels[i+8] = 0;
			   
			   if(masks[i+9]!= GameCanvas.transparentMask)
			   { pixels[i+9] = blendColor(pixels[i+9], tintMode, masks[i+9]>>16);
			   }
			   else pixels[i+9] = 0;
		}
		// storeToImage returns the result as an image instead of drawing it.
		if(storeToImage) return Image.createRGBImage(pixels, frameWidths[seqIndex],
		       frameHeights[seqIndex] , true); 
		
		g.drawRGB(pixels, 0, frameWidths[seqIndex], x, y,
		  frameWidths[seqIndex], frameHeights[seqIndex], true);
		
		return null;
	}
	
	 /** 
     * 绘制角色的动画帧,与瓷片同步
     */
    public void drawSprite(Graphics g, Image background, Image source,int x, 
       int y, int tintMode, int seqIndex,boolean draw)
    {
    	// The offsets map screen position to mapBuffer position: with cameraX -40 and 16-pixel
    	// cells the x offset is -(-40 + 32) = 8.
    	if(draw == false) return;     
        
       // 绘制动画
       drawTintedFrame(g, background, source, x,y,
    		                                -1*(App.game.cameraX+
    		                            		Math.abs(App.game.cameraX/App.game.cellWidth*App.game.cellWidth)),
    		                                -1 *(App.game.cameraY+
    		                                		Math.abs(App.game.cameraY/App.game.cellHeight*App.game.cellHeight)),
    		                                tintMode, seqIndex,false);


    }
	/**
	 * Same as drawSprite, always drawing, through the static variant.
	 */
	public static void drawSpriteCentered(Graphics g, Image background, Image source,int x, 
	       int y, int tintMode, int seqIndex)
	    {
	    	
	       // 绘制动画
	       drawTintedFrameStatic(g, background, source, x,y,
	    		                           -1 *(App.game.cameraX+
	    		                        		Math.abs(App.game.cameraX/App.game.cellWidth*App.game.cellWidth)),
	    		                                -1*(App.game.cameraY+
	    		                                		Math.abs(App.game.cameraY/App.game.cellHeight*App.game.cellHeight)), 
	    		                              
	    		                                tintMode, seqIndex,false,false);


	    }
	/** 
	 * 绘制一帧静态的可以半透明的图片
	 * @param g
	 * @param background
	 * @param source
	 * @param x
	 * @param y
	 * @param xOffset
	 * @param yOffset
	 * @param tintMode
	 * @param seqIndex
	 * @param storeToImage
	 * @param copy
	 * @return 输出图片
	 */
	public static Image drawTintedFrameStatic(Graphics g, Image background, Image source,int x, int y,
	    int xOffset,int yOffset,int tintMode, int seqIndex,boolean storeToImage,boolean copy) 
	{
		int[] masks; 
		int[] pixels;
		 if(x<0||y<0||x>GameCanvas.screenWidth-frameWidths[seqIndex]-1||
			y>GameCanvas.screenHeight-frameHeights[seqIndex]-1)return null;
		
		pixels = pixelBuffers[seqIndex];
		// Unlike drawTintedFrame, the background is read without checking that the rectangle fits
		// in it.
		background.getRGB(pixels, 0, frameWidths[seqIndex], x+xOffset, y+yOffset,
		     frameWidths[seqIndex], frameHeights[seqIndex]);
		masks = alphaMasks[seqIndex];
		
		int length = frameWidths[seqIndex] * frameHeights[seqIndex] / 10 * 10;
		
		for (int i = 0; i < length; i+=10) 
		{
		        if (masks[i]!= GameCanvas.transparentMask) 
				    pixels[i] = App.game.blendColor(pixels[i], tintMode, masks[i]>>16);
		       else pixels[i] = 0;
			    
			   if (masks[i+1]!= GameCanvas.transparentMask)
			      pixels[i+1] =App.game. blendColor(pixels[i+1], tintMode, masks[i+1]>>16);
			   else pixels[i+1] = 0;
			   
			   if(masks[i+2]!= GameCanvas.transparentMask)
			    pixels[i+2] = App.game.blendColor(pixels[i+2], tintMode, masks[i+2]>>16);
			   else pixels[i+2] = 0;
			   
			   if(masks[i+3]!= GameCanvas.transparentMask)
			    pixels[i+3] = App.game.blendColor(pixels[i+3], tintMode, masks[i+3]>>16);
			   else  pixels[i+3] = 0;
			   
			   
			   if(masks[i+4]!= GameCanvas.transparentMask)
			    pixels[i+4] = App.game.blendColor(pixels[i+4], tintMode, masks[i+4]>>16);
			   else pixels[i+4] = 0;
			    
			   if(masks[i+5]!= GameCanvas.transparentMask)
			    pixels[i+5] = App.game.blendColor(pixels[i+5], tintMode, masks[i+5]>>16);
			   else pixels[i+5] = 0;

			    if(masks[i+6]!= GameCanvas.transparentMask)
			    pixels[i+6] = App.game.blendColor(pixels[i+6], tintMode, masks[i+6]>>16);
			   else pixels[i+6] = 0;
			    
			   if(masks[i+7]!= GameCanvas.transparentMask)
			    pixels[i+7] = App.game.blendColor(pixels[i+7], tintMode, masks[i+7]>>16);
			   else pixels[i+7] = 0;
			   
			   if(masks[i+8]!= GameCanvas.transparentMask)
			    pixels[i+8] =App.game. blendColor(pixels[i+8], tintMode, masks[i+8]>>16);
			   else pixels[i+8] = 0;
			   
			   if(masks[i+9]!= GameCanvas.transparentMask)
			   { pixels[i+9] = App.game.blendColor(pixels[i+9], tintMode, masks[i+9]>>16);
			   }
			   else pixels[i+9] = 0;
		}
		if(storeToImage) return Image.createRGBImage(pixels, frameWidths[seqIndex],
		       frameHeights[seqIndex] , true); 
		
		g.drawRGB(pixels, 0, frameWidths[seqIndex], x, y,
		  frameWidths[seqIndex], frameHeights[seqIndex], true);
		
		return null;
	}
    /** 
     * 调整颜色
     * @param c
     * @param mode
     * @param alpha
     * @return
     */
    public int blendColor(int c,int mode,int alpha)
    {
    	 // Modes 0-2 push green or blue up and mode 3 mostly blue, capped at 255; the tint is then
    	 // mixed with the original by alpha/255. Red 100 in mode 0 at alpha 255 gives 105. Below
    	 // alpha 5 the pixel becomes transparent 0, and any other mode fades it toward black.
    	 int r =  (c>>16)&0xFF;
		 int g =  (c>>8)&0xFF;
		 int b =  c&0xFF;
		
		 int rr=0,gg=0,bb=0; 
		 alpha = alpha&0x000000FF;
		if(alpha<5)return 0;
		 switch(mode)
		 {

		 case 0:rr= r+5;gg=g+100;bb=b+10;break; 
		 case 1:rr= r+5;gg=g+80;bb=b+5;break;
		 case 2:rr= r+5;gg=g+5;bb=b+80;break;
		 case 3:rr= r+30;gg=g+10;bb=b+140;break;
		 }
		if(rr>255)rr=255;
	    if(gg>255)gg=255;
		if(bb>255)bb=255;
		 
		 rr = (rr*alpha+r*(255-alpha))/255;
		 gg =(gg*alpha+g*(255-alpha))/255;
		 bb =(bb*alpha+b*(255-alpha))/255;
       
       // Full opacity is forced for drawRGB with alpha processing.
       return 0xFF000000|rr<<16|gg<<8|bb; 
    }
     /**
      * Draws the status bar image, the 32-pixel HP, mana and experience bars, the rage bar and
      * rage button, and drains rage in rage mode. HP 50 of 100 fills 16 pixels; the experience bar
      * compares exp with exp plus calcExp, so 100 with 400 to go fills 32*100/500 = 6.
      */
     public void paintHud(Graphics g)
    {
	                  
    
        g.drawImage(background2, 0,  0, Graphics.TOP | Graphics.LEFT);
        
        g.setColor(255,0,0);
        // + person hp 
	    g.fillRect(35,5,32*player.curHp/player.maxHp,3);
       
	    // + person mp 
	    g.setColor(0,0,255);
         
	    g.fillRect(39,14,32*player.mana/player.maxMana,3);
		 
		 g.setColor(0,255,0);
		 g.fillRect(37,23,32*player.exp/(calcExp()+player.exp),3);
		 
		    
		 g.setColor(0,0,0);  
	     g.fillRect(25,190,50,10);
  
	     g.setColor(255,255,0);
	     g.fillRect(25,192,48,6);
	     
	     g.setColor(255,0,0);
	     g.fillRect(25,192,48*player.rage/player.maxRage,6);
	     
	     g.setColor(COLOR_RED);
	     g.drawString("按 9 键随时购买", 126, 203, Graphics.HCENTER|Graphics.BOTTOM);
	     
	     
	   	     if(!rageMode&&(player.rage<player.maxRage))
		     {
	    	 g.drawImage(buttonImages[0], 2, 170, Graphics.TOP | Graphics.LEFT);
	          
		     }
	   	    else if(rageMode||player.rage==player.maxRage)
	   	    {
	   	    	g.drawImage(buttonImages[1], 2, 170, Graphics.TOP | Graphics.LEFT);
	   	    
	   	    }
	   	     
	  
		     
		     // In rage mode, rage drains by 5 on each paint. It can dip below zero for one
		     // frame, then is set to 0 and rage mode ends. For example: 12, 7, 2, -3, 0.
		     if(rageMode)
		     {
	 	    	if( player.rage>0)
		    	{
		    	 player.rage-=5;
		    	}
		     
		    	else
		    	{
		    		player.rage = 0;
		    		rageMode = false;
		    		damageMultiplier = 1;
		    	}
		    	         
		   	} 
	  
	    
    }
	/**
	 * Moves the player one step in dir 1-4, or along both axes of a direction above 4 using
	 * player.pattern, scrolling the map where allowed. Entering a labelled cell runs that label's
	 * script while no other script runs.
	 */
	public void handleMove(int dir)
	{
    
		
	player.setDirectionPreset(dir);
             
             //取碰撞框中心点所在的地图块
               int temp = cellIndex(player.mapX+player.hitBoxX+
				player.hitBoxW/2,player.mapY+player.hitBoxY+
				player.hitBoxH/2);
               
               int label = findLabel(temp);
          
                    

		   // lastCell keeps the script from running again while the player stays in the same cell.
		   if(label!=-1&&this.lastCell != temp&&
				   gameState == 5)
		   {

			   loadScript(mainLoader,"/"+labelLines[label]);
			   gameState = 3;
		   }

		   this.lastCell = temp;
		   // In screen state 11, stamina drops by 1 per step while speed is 6. Speed stays 6
		   // only while stamina exceeds maxStamina/5, and falls back to 4 otherwise.
		   if(screenState==11)
		   {
			   if(player.stamina>0&&player.speed==6)
			   {
				   player.stamina--;
			   }

			    if(player.stamina>player.maxStamina/5)
			   {
				   player.speed = 6;
			   }

			   else
			   {
				   player.speed = 4;
			   }
			   
		   }
	   
			if(dir<=4)
			{
				player.moveDirection = dir;
				
				if( canPlace(player))
					moveAndScroll(dir);
			}

			else 
			{
				player.moveDirection = dir;

				// Each axis is tested and moved on its own, so a diagonal blocked on one axis
				// still slides along the other.
				for(int i=0,len=player.pattern.length;i<len;i++)
				{
				

				player.setDirectionPreset( player.pattern[i]);

				if(canPlace(player))
					moveAndScroll( player.pattern[i]);
		
				}

				// moveDirection still holds the composite direction, so facing is restored after
				// the per-axis steps.
				player.setDirection(player.moveDirection); 
			}
	           
       
		
	
	}
	/** 
	 * 检测单元沿当前方向移动一步是否可行(地图块与其他单元的碰撞)
	 * @param s
	 * @return
	 */
    public boolean canPlace(Unit s)
    {
    	
	   /** 碰撞检测的地图单元块索引号*/
	   collisionCell = -1;
	   /** 角色是否处于碰撞状态 */
	   blocked = false;
	 
	 	  /** 角色是否可以向对手挑战 */
	   canFlee = false;
	   
       // Returns true when the unit's next step stays inside the map, lands on walkable cells at
       // all nine probe points and touches no unit nearby. It also sets blocked, collisionCell,
       // canFlee and collidedId for the callers, and may start a talk script on contact while
       // gameState is 5.
       boolean result = false;
       int xPos = s.mapX+s.hitBoxX;
       int yPos = s.mapY+s.hitBoxY;
       /*
        * xPos,yPos 实际探测点坐标 
        * cx,cy 实际地图位置坐标
        */
       int cx = s.mapX,cy = s.mapY;
                

        //判断单元的方向
 
	                  int temp = s.speed;

		    		 // When moveDirection exceeds 4, only vertical steps are halved. Horizontal
		    		 // cases use the full speed.
		    		 if(s.moveDirection>4)
		    		 {
		    			 temp/=2; 
		    		 }

	                 switch(s.direction)
	                 {
	                 case 1://+ 下
	                 yPos+=temp;
	                 cy+=temp;
	                 break;
	                 
	                 case 2://- 左
	                 xPos-=s.speed;
	                 cx -= s.speed;
	                 break;

	                 case 3://+ 上
	                 yPos-=temp;
	                 cy -= temp;
	                 break;

	                 case 4: //+ 右
	                 xPos+=s.speed;
	                 cx +=s.speed;
	                 break;

	                 
	                 default : break;
		    		    
	                 }
	           

	          //判断边界
	          if(cx>=0&&cy>=0&&cx+s.width<mapCols*cellWidth&&
		      cy+s.height<mapHeight*cellHeight)
	          {
	        		int i;
	        	    int t;
	              // Nine hit-box points are probed: edge midpoints, corners and centre. The first
	              // unwalkable one sets blocked and leaves collisionCell on that cell.
	              collisionCell = cellIndex(xPos+s.hitBoxW/2,yPos); 
	              if(!isWalkable(collisionCell))
	        	  { 
	        	  blocked = true;  
	        	  return false;
	        	  }
	              collisionCell = cellIndex(xPos+s.hitBoxW/2,yPos+s.hitBoxH); 
	             	         
	        	  if(!isWalkable(collisionCell))
	        	  { 
	        	  blocked = true;          
	        	  return false; 
	        	  }
	              collisionCell = cellIndex(xPos,yPos+s.hitBoxH/2);

	              if(!isWalkable(collisionCell))
	        	  { 
	        	  blocked = true;
	        	  return false;
	        	  }
	              collisionCell = cellIndex(xPos+s.hitBoxW,yPos+s.hitBoxH/2); 
	              if(!isWalkable(collisionCell))
	        	  {
	        	  blocked = true;
	        	  return false;
	        	  }
	              collisionCell = cellIndex(xPos,yPos);
	              if(!isWalkable(collisionCell))
		           {
		        	  blocked = true;
		        	  return false;
		           }
	              collisionCell = cellIndex(xPos+s.hitBoxW,yPos);
	              
	              if(!isWalkable(collisionCell))
		          {
		        	  blocked = true;
		        	  return false;
		          }
	              collisionCell = cellIndex(xPos+s.hitBoxW,yPos+s.hitBoxH);
	              
	              if(!isWalkable(collisionCell))
		          {
		        	  blocked = true;
		        	  return false;
		          }
	              collisionCell = cellIndex(xPos,yPos+s.hitBoxH);
	              if(!isWalkable(collisionCell))
		          {
		        	  blocked = true;
		        	  return false;
		          }

	              
	              collisionCell = cellIndex(xPos+s.hitBoxW/2,yPos+s.hitBoxH/2);
		          if(!isWalkable(collisionCell))
		          {
		        	  blocked = true;
		        	  return false;
		          }
	                  
	                  // The map is clear; units within two cells are now tested against four
	                  // corners and the centre of the hit box.
	                  result = true;
	        	  try
	        	  {
	                  for(i=0,t=actorList.size();i<t;i++)
	                  {
	                	Unit user = (Unit) actorList.elementAt(i); 
	                        
	                 
	                	int xx,yy; 
	                	
	                	// Only units fewer than two cells away on both axes are tested. A unit
	                	// never blocks itself.
	                	xx = Math.abs(user.mapX-s.mapX)/cellWidth;
	                	yy = Math.abs(user.mapY-s.mapY)/cellHeight;
	                
	                	if(user.id==s.id) continue;
	                    
	                	if(!(xx<2&&yy<2)) 
	                	{
	                		continue;
	                 	}
	            
	                	if(user.isInHitBox(xPos,yPos))
	                	{
	                		result = false;

	                	}
               
	                	else if(user.isInHitBox(xPos+s.hitBoxW, yPos)) 
	                	{
	                		
	                		result = false;
	                	}

	                	else if(user.isInHitBox(xPos,yPos+s.hitBoxH))
	                	{
	                		result = false;
	                	}

	                
	                	else if(user.isInHitBox(xPos+s.hitBoxW,yPos+s.hitBoxH))
	                	{
	                		result = false;
	                	}

	                
	                	else if(user.isInHitBox(xPos+s.hitBoxW/2,yPos+s.hitBoxH/2))
	                	{
	                		result = false;
	                	}

	                	if(!result) 
	                	{

	                		// A flagged unit from another side that touches the player (position
	                		// 0) starts its talk script and sets canFlee.
	                		if(s.side!=1)
	                		{
	                			if(i==0)
	                			{

	                				if(s.flagged&&s.curHp>0&&gameState==5)
	                				{
	                					canFlee = true;
	                					collidedId = s.id;
	                					if(player.curHp>0)
	                						loadScript(mainLoader,s.talkScript);
	                					gameState = 3;
	                				}
	                			}
	                		}	         	                        
	             	 
	                		// The player touching a flagged unit turns it to the player's
	                		// direction and runs its talk script.
	                		if(s.side==1)
	                		{

	                			collidedId = ((Unit) actorList.elementAt(i)).id;
	                			
	                			Unit item;
								if((item = findUnit(collidedId))!=null&&
										gameState==5&&item.flagged)
								{
									
									item.setDirectionPreset(player.direction);
									
									if(player.curHp>0)	loadScript(mainLoader,item.talkScript);
									gameState = 3;
								}
							} 

	                		// Only the first touching unit is handled.
	                		break; 
	             
	                	}
  
	                } 
                                 
	                 return result;
	        	  }
	        	  catch(Exception e)
	        	  {
	        		  // Any exception while scanning the units counts as a free step.
	        		  return true;
	        	  }


	          }

           //角色移动到地图外的时候触发
           if(s.id==0)
           {
   	       
	        // Leaving the map with id 0 clears collidedId to -1.
	        collidedId = -1; 
           } 
          
           return false;
    }

    /** 
     * 根据音效开关状态刷新菜单文字
     */
    public void updateLabel()
    {
    	// Appends the on or off label for storage[0] to the music entry; menu must be open.
    	String state = onOffLabels[0];
    	if(storage[0]==0)
    	{
    		state = onOffLabels[1];
    	}
    	menu.labels[0] = musicMenuItems[0]+state;
    }


    /** 
     * 随机转向
     * @param user
     * @param r
     */
  public void maybeTurn(Unit unit,int oneIn)
  {
               int dir = 0;
   
               // nextInt() may be negative, but a zero remainder still occurs about once in oneIn
               // calls. oneIn must not be 0. Leaving dir at 0 keeps the current direction.
               if(GameCanvas.random.nextInt()%oneIn==0)
               {
               dir = (Math.abs( GameCanvas.random.nextInt())%4)+1;
               }

               switch(dir)
                  { 
                    case 1: unit.setDirection(1);break;
                    case 2: unit.setDirection(2);break;
                    case 3: unit.setDirection(3);break;
                    case 4: unit.setDirection(4);break;
                   }

   }       
/** 
   * 根据单元的方向进行位置移动,配合 canPlace(s)函数检测碰撞
   * @param s
   */
   public void  advanceAnimation(Unit s)
   {
		         // Only active units marked onScreen move, and the frame counter wraps at
		         // frameCount.
		         if(s.active&&s.onScreen)
		         {
                 
                   //判断单元的方向
		           
		         
                 switch(s.direction)
                 {
                 case 1://+ 下
                 s.mapY+=s.speed;
                 break;
                 
                 case 2://- 左
                 s.mapX-=s.speed; 
                 break;

                 case 3://+ 上
                 s.mapY-=s.speed; 
                 break;

                 case 4: //+ 右
                 s.mapX+=s.speed;  
                 break;
                  
                 default : break;
                    
                 }
           
                 // 控制角色动画
     	          s.animFrame++;
     	
     	          if (s.animFrame >= s.frameCount) 
     		         s.animFrame = 0;
	                 
	  		         }
                 
   }

	/** 
	 * @param pos
	 * 
	 * 检测地图逻辑块是否为碰撞块,是则此函数返回false
	 */
	public boolean isWalkable(int pos)
	{
	                // A zero first byte, or a negative byte in either layer, blocks the cell; an
	                // index outside mapData counts as blocked, so no cell beyond the end of the
	                // data is walkable.
	                try
	                {

	                	if(mapData[(pos)*2+4]==0) return false;

	                	for(int i=0;i<collisionDepth;i++)
	                	{ 
	                		if(mapData[(pos)*2+i+4]<0) return false;
	                	} 
	                }
	                catch(Exception e)
	                {
	                	return false;
	                }

	                return true;
	}
  
	/** 
	 * @param xx
	 * @param yy
	 * @return
	 * 
	 * 返回当前地图区域的逻辑块
	 */

	public int cellIndex(int x, int y)
	{
	    // Pixel to cell: (40, 20) with 16-pixel cells and 30 columns is row 1, column 2, cell 32.
	    return (y/cellHeight)*mapCols+x/cellWidth;
	}
	 
	/** 
	 * 根据屏幕坐标,检测一个单元是否处于显示状态
	 */
	public boolean isOnScreen(Unit s)
	 {
	                // The visible window starts at |cameraX|, |cameraY| in map pixels; a unit
	                // counts as visible when its rectangle overlaps it.
	                int a = Math.abs(cameraX); 
	                int b = Math.abs(cameraY); 
	                if((
	                	s.mapX+s.width>a&&
	                	s.mapY+s.height>b&&
	                	s.mapX<a+GameCanvas.screenWidth&&
	                	s.mapY<b+GameCanvas.screenHeight))
	                return true;
	                else return false;
	 }
	/** 
	 * @param dir
	 * @return
	 * 
	 * 根据人物中心坐标,判断地图能否向该方向滚动
	 */
	public boolean canScroll(int dir) 
	 {
	                // Returns false for left when the player's centre is left of the screen
	                // centre, for right when it is right of it, for up when above it and for down
	                // when below it; other directions return true.
	                int x = player.posX+player.width/2;
	                int y = player.posY+player.height/2;
	                int xx = GameCanvas.screenWidth/2;
	                int yy = GameCanvas.screenHeight/2;
   
	            
	                 
	                if(dir==2)
	                {
	                	if(x<xx)      return false;
	                	else return true;   
	                		
	                }
	         
	                else if(dir==4)
	                {
	                	if(x>xx)      return false; 
	                	else return true;
	                }
            
	                else if(dir==3)
	                {
	                	if(y<yy)     return false; 
	                	else return true;
	                }
            
	                else if(dir==1) 
	                {

	                	if(y>yy)      return false;
	                	else return true;
	                }
         
	                return true; 

	 }
	
    
	/** 
	 * 根据编号查找单元,找不到时返回null
	 */
	 public Unit findUnit(int id)
	 {
             try
             {
	      int index = indexOfUnit(id);
		  // indexOfUnit returns -1 when no unit has the id. elementAt then throws, and null is
		  // returned.
		  Unit s = (Unit) actorList.elementAt(index);
		  return s;
             }
             catch(Exception e)
             {
               return null;
             }
	 }
	
	 /** 
	     * 寻找一个单元的下标
	     * @param id
	     * @return
	     */
	    public int indexOfUnit(int id)
	    {

	          // Linear search of actorList; when no id matches, the loop ends with i equal to len
	          // and -1 is returned.
	          int i;
	          int len = actorList.size();
	          Unit user = null;
	          for(i=0;i<len;i++)
	          {
	              user = (Unit) actorList.elementAt(i);

	              if(user.id==id)
	              {
	                  break;
	              }
	          }
	          if(i<len) 
	          {
	            return i;

	          }
 
	         return -1;
	    }
	/** 
	 * 尝试向指定方向滚动地图,到达地图边缘时返回false
	 */
	public boolean tryScroll(int dir,int speed)
	        {
	               
	        	// Shifts the camera by speed (halved for vertical steps of a diagonal) until the
	        	// map edge is reached, then returns false so the sprite moves instead. cameraX
	        	// runs from 0 down to screenWidth minus the map width: a 320-pixel map on a
	        	// 176-pixel screen stops at -144.
	        	int temp = speed;
	        	if(player.moveDirection>4)
	        	{
	        		temp/=2;
	        	}
           
	                switch(dir)
	                {
	                case 1: 
	        		     if(cameraY<0)
	        		    {
	        		       
	        		     cameraY+=temp;
	        		     return true; 
	        		    }

	                return false;

	                case 2: 
	        		   if(cameraX>GameCanvas.screenWidth-mapCols*cellWidth)
	        		   {

	        		     cameraX-=speed;  
	        		    return true;
	        		  }
	                return false;

	                case 3: 
	        		   if(cameraY>GameCanvas.screenHeight-mapHeight*cellHeight)
	        		   {
	        		      
	        		     cameraY-=temp;  
	        		    return true; 
	        		   }

	                return false;

	                case 4:  
	                if(cameraX<0)
	        		{
	        		 
	        		  cameraX+=speed;
	        		   return true;
	        		}
	                return false;

	                }

	                return true;
	      }
	     

	/**
	 * Scrolls the map and calls player.moveOneStep when scrolling is allowed and the edge not
	 * reached; otherwise moves the player with moveWithinBounds inside the screen rectangle.
	 */
	private void moveAndScroll(int dir)
	        {

	              if(canScroll(dir))	
	               {
	    		   if(tryScroll(dir,player.speed))
	    			   player.moveOneStep(dir);
	    		   else
	    		   player.moveWithinBounds(dir,0,0, GameCanvas.screenWidth, GameCanvas.screenHeight); 
	               }	
	               else
	              {
	            	   player.moveWithinBounds(dir,0,0, GameCanvas.screenWidth, GameCanvas.screenHeight); 
	              }

	        }
  
	 /** 
     * 地图瞬间滚动到某一块
     * @param col
     * @param line
     */
    public void scrollToCell(int col,int line)
    {
           // Jumps camera and player to a cell by repeating whole-cell moves from the origin: one
           // direction-2 move per column, then one direction-3 move per row, with speed set to a
           // cell. gameState 4 holds scripts meanwhile.
           gameState = 4;
           
           cameraY=cameraX=0;
           player.reset();
           // moveDirection = 1 keeps vertical steps from being halved during the jump.
           player.moveDirection = 1;
           int speed = player.speed;
           
           player.speed = cellWidth;
          
           int des_x = col*cellWidth;
           int des_y = line*cellHeight;
          
           int a ;
          
                       
           for(a=0;a<des_x;a+=player.speed)
           {
          moveAndScroll(2);
           }
           
          

           player.speed = cellHeight;
           
          for(a=0;a<des_y;a+=player.speed)
          {
                      moveAndScroll(3);
          }

          player.speed = speed;
          gameState = 3;
    }
	Command command;
	/**
	 * Scene-reached flags, one byte per scene, written as record 1 of "SCENE" plus roleId by
	 * script command '8' for the variable "s".
	 */
	static byte sceneFlags[] = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	
    static final int zero = 0;
	Image loadingBar;
    
	int cellIndex;
	int statA;
	int messageTime;
	static String[]messageLines;
	boolean inputEnabled = true;
	String bannerText;
	int timerStarted;
	boolean timeUp = false;
	String resumeScript;
	int messageY;
	/**
	 * Yes/no rows of the panels opened by script commands 'L' and 'K'.
	 */
	String choiceLabels[] = new String []{
    	"是","否"
    };
	int listMode;
	/**
	 * Opens the dialogue box (state 55) with the portrait on the left for mode 0 and on the right
	 * otherwise; content is wrapped to 110 pixels and keyPressed pages through it.
	 */
	public void showDialogue(int mode, int bgType, String title, String content){
		this.speakerSide = mode;
		
		// bgType 0 comes from imageLoader and 1-4 from mainLoader, while 5 clears the portrait.
		// Any other value keeps the previous one.
		if(bgType == 0)
		speakerImage = imageLoader.loadImage("/t0.png");
		if(bgType == 1)
		speakerImage = mainLoader.loadImage("/t1.png");
		if(bgType == 2)
			speakerImage = mainLoader.loadImage("/t2.png");
		if(bgType == 3)
			speakerImage = mainLoader.loadImage("/t3.png");
		if(bgType == 4)
			speakerImage = mainLoader.loadImage("/t4.png");
		if(bgType == 5)
			speakerImage = null;
			
		firstLine = 0;
		
		this.speakerName = title;
		dialogLines = wrapText2(content,110);
		
		
		gameState = 4;
		screenState = 55;
	}
	String listTitle;
	/**
	 * Shows a wrapped message with up to four visible rows of 17 pixels and enters state 14; run
	 * closes it after delay ms. defaultMode is overwritten, so a message opened while another
	 * shows returns to play.
	 */
	public void showMessage(String message, int delay,boolean scrolling){
		messageDuration = delay;
		messageLines = wrapText2(message, screenWidth-40);
		int len = messageLines.length;
		   if(len >= 5) len = 4;
		
		messageBox = new IconGrid(null,messageLines,8,(screenHeight - messageLines.length*17) / 2,len,1,screenWidth - 26,true,false);
		messageY = (screenHeight - messageLines.length*17) / 2;
		messageBox.enabled = false;
		messageBox.scrolling = scrolling;
		messageBox.setVisible(true);
		messageBox.centerY();
		defaultMode = screenState;
		screenState = 14;
		gameState = 4;
		
	}	
	/**
	 * Drops the current map, actors, effects and HUD images and returns to the title through
	 * reloadAssets.
	 */
	public void clearScene()
    {
		// Audio calls are only made when storage[0] is 1.
		if(storage[0]==1)audio.stopPlayer(1);
        effectList.removeAllElements();
        currentMap = " ";
        mapFile = null;
        tileImages = null;
        labelLines = null;
        clearCache();
        mapData = null;
        gameMenu = null;
        stripBuffer = null;
        mapBuffer = null;
        background2 = null;
        selectedSpellIcon = null;
        System.gc();
        lastColumn = 0;
        lastRow = 0;
        reloadAssets();
    }
	public void spawnUnits(int classId, int count)
   {
		// At most maxSlots-1 requests are queued. Later ones still spawn units but are not
		// recorded.
		if(queueSize+1<maxSlots)
		{
			queuedClassIds[queueSize] = classId;
			queuedCounts[queueSize] = count;
			queueSize++;
		}
        // row stays in 1..mapHeight-3, so the cell below it also lies on the map; each unit faces
        // a random direction 1-4.
        int row=0;
        int col=0;
        int found=0;
        for (int n = 0; n < count; n++)
        {
        	// pick a random free cell whose cell below is free too; after ten tries a cell the
        	// map is taken to be full
        	int tries = 0;
        	while(found==0){
        		if (tries++ > mapCols * mapHeight * 10) return;
                col = Math.abs((GameCanvas.random.nextInt() % (mapCols)));
                row= Math.abs((GameCanvas.random.nextInt() % (mapHeight-3)))+1;
               if(getTileByte(col, row,0)==blankTile && getTileByte(col, row+1,0)==blankTile&&isWalkable(row*mapCols+col)
            		   &&isWalkable((row+1)*mapCols+col) && !isOccupied(col,row))
               found=1;
        	}
            spawnUnit(classId,Math.abs((GameCanvas.random.nextInt() % (4)))+1,col,row);
            found=0;
   		}
   }
	/**
	 * True when any actor's top-left cell is (x, y) or (x, y+1).
	 */
	private boolean isOccupied(int x, int y) {
				Unit b1 = null;
				int i = actorList.size();
				for (int j = 0; j < i; j++) {
					b1 = (Unit) actorList.elementAt(j);
					if(b1.mapX / cellWidth == x &&
						b1.mapY /cellHeight == y)
					{
													return true;
					}
					if(b1.mapX / cellWidth == x &&
						b1.mapY /cellHeight == y + 1)
					{
													return true;
					}
				}
				return false;
	}	
	/**
	 * Creates unit classId with the next id at cell (x, y), scales it to the player's level gain,
	 * moves it off blocked or saved-player spots and adds it to actorList.
	 */
	public Unit spawnUnit(int classId,int dir,int x,int y)
    {
        lastUnitId += 1;
        // Holding gameState at 4 also keeps the canPlace probes below from starting talk scripts,
        // which need state 5.
        gameState = 4;
        Unit b = new Unit(classId,lastUnitId);
		// n is the number of levels gained since levelAtMapOpen. 1-3 scales stats by 2%, 4-5 by 5%,
		// more by 10%. For example, curHp 200 with n = 4 becomes 105*200/100 = 210. Multiplying
		// first keeps integer precision.
		int n = player.level-levelAtMapOpen;
		if(b.needsLevelScaling && n>0)
		{
			if(n<=3){
				b.curHp = 102 * b.curHp/100;
				b.attack = 102 * b.attack/100;
				b.defense = 102 * b.defense/100;
			}
			else if(n<=5){
				b.curHp = 105 * b.curHp/100;
				b.attack = 105 * b.attack/100;
				b.defense = 105 * b.defense/100;
			}
			else{
				b.curHp = 110 * b.curHp/100;
				b.attack = 110 * b.attack/100;
				b.defense = 110 * b.defense/100;
			}
			b.needsLevelScaling = false;
		}
        b.setDirection(dir);
        b.mapX = x * cellWidth;
        b.mapY = y * cellHeight;
        // Units with curHp 30000 and attack 0 that don't fit try below, above, right, then left of
        // the cursor sprite, or of their own cell. The last tried position is kept even if none
        // fits.
        if (b.curHp == 30000 && b.attack == 0) {
                if (!canPlace(b)) {
                        Unit b1 = findUnit(collidedId);
                        if (b1 != null) {
                                b.mapX = b1.mapX;
                                b.mapY = b1.mapY + b.hitBoxH;
                                if (!canPlace(b)) {
                                        b.mapY = b1.mapY - b.hitBoxH;
                                }
                                if (!canPlace(b)) {
                                        b.mapX = b1.mapX + b.hitBoxW;
                                        b.mapY = b1.mapY;
                                }
                                if (!canPlace(b)) {
                                        b.mapX = b1.mapX - b.hitBoxW;
                                        b.mapY = b1.mapY;
                                }
                        }
                        else {
                                int old_x = b.mapX;
                                int old_y = b.mapY;
                                b.mapY = old_y + b.hitBoxH;
                                if (!canPlace(b)) {
                                        b.mapY = old_y - b.hitBoxH;
                                }
                                if (!canPlace(b)) {
                                        b.mapX = old_x + b.hitBoxW;
                                        b.mapY = old_y;
                                }
                                if (!canPlace(b)) {
                                        b.mapX = old_x - b.hitBoxW;
                                        b.mapY = old_y;
                                }
                        }
                }
        }
        else {
                if (b.side != 1) {

                        // keep the new block off the player's saved position
                        int px = savedMapX+player.hitBoxX;
                        int py = savedMapY+player.hitBoxY;
                        if(b.isInHitBox(px,py) || b.isInHitBox(px,
                              py +player.hitBoxH)
                          ||b.isInHitBox(px +player.hitBoxW,
                               py +player.hitBoxH)
                          ||b.isInHitBox(px +player.hitBoxW,
                               py ))
                        {
                              b.mapY +=cellHeight;
                              if (!canPlace(b))b.mapY -=cellHeight*2;
                              if (!canPlace(b))
                              {
                                      b.mapX +=cellWidth;
                                      b.mapY =player.mapY;
                              }
                              if (!canPlace(b))
                              {
                                      b.mapX -=cellWidth*2;
                                      b.mapY =player.mapY;
                              }

                        }
                }
        }
        actorList.addElement(b);
        gameState = 3;
        return b;
    }
	/**
	 * The id must exist: indexOfUnit returns -1 otherwise and removeElementAt throws.
	 */
	public void removeUnit(int id)
	{
		 collidedId = -1;
		 actorList.removeElementAt(indexOfUnit(id));
	}
	/**
	 * Reuses the character-menu path: a placeholder menu with row 1 selected and shopMode set
	 * makes handleMenuEvent open the bag screen without equipment, then the shop list is added
	 * beside it.
	 */
	public void openShop()
	{
		characterMenu = new IconGrid(null,null,1,1,1,1,0,true,true);
		characterMenu.selected = 1;
		shopMode = true;
		handleMenuEvent(characterMenu,0,1);
		itemMenu = createTabPanel(1);
		fromPause = false;
	}
	/**
	 * Puts itemId into the first empty bag slot; the slot's grade is left for the caller to set.
	 */
	public int addItem(byte itemId, boolean announce)
	{
		int slot = -1;
        int j = 0;
        
        for ( j = 0; j<bagItems.length; j++)
        {
                if(bagItems[j] == -1){
                	slot = j;
                	break;
                }
        }
        if (slot >= 0)
        {
                bagItems[slot] =itemId;
                if(announce)
                showMessage("得到:"+itemNames[itemId], 1000, false);
        }
        else{

                showMessage("物品箱已满", 1000, false);
        }
		refreshStats();
		// Returns the slot used, or -1 when the bag is full. The full message shows even when
		// announce is false.
		return slot;
	}
	/**
	 * Records the first bag slot holding item 0 or 1 (statA) and item 2 or 3 (pendingValue), -1
	 * when there is none.
	 */
	public void refreshStats()
	{
		statA = findBagSlot(0, 1);
		pendingValue = findBagSlot(2, 3);
	}
	
	/**
	 * Shows the loading screen with content as banner text. busy blocks keys and inputEnabled
	 * stays false until onSceneEnd; autoPlay stays set until script command 'f' clears it.
	 */
	public void requestScene(String content)
	{
		bannerText = content;
		cellIndex = 0;
		screenState = 13;
		busy = true;
		autoPlay = true;
		inputEnabled = false;
	}
	/**
	 * Called by script command 'I' when a scene is ready. It puts a loaded save's position back
	 * once, advances the return-point stages, resets a dead player's HP and rage to 0, and reopens
	 * play with keys enabled and play music.
	 */
	public void onSceneEnd()
	{
		if(hasSaveData)
        {
			hasSaveData = false;
			cameraX = savedCameraX;
			cameraY = savedCameraY;
			player.mapX = savedMapX;
			player.mapY = savedMapY;
			player.posX = savedPosX;
			player.posY = savedPosY;
			player.direction = savedDir;
        }
		if(activeSlot == 0 && currentFile.compareTo(mapTitle) == 0)
		{
			markSpot();
			
		}
		// Stage 1 becomes 2 here, and on /1.s the check below places an inactive class-4 unit one
		// cell left of the player in this same call.
		if (activeSlot == 1) activeSlot = 2;
		if (activeSlot == 2 && currentFile.compareTo("/1.s") == 0)
		{
			
			spawnUnit(4, 1,
					player.mapX/cellWidth-1,player.mapY/cellHeight).active = false;
		}
		if (activeSlot == 3)
		{
				scrollToCell(pendingX,pendingY);
				activeSlot = -1;
				pendingX = -1;
				pendingY = -1;
		}
		if (player.curHp < 0) {
			player.curHp =0;
			player.rage = 0;
		}
		screenState = 11;
		inputEnabled = true;
		busy = false;
		loadingBar = null;
		System.gc();
		if(storage[0]==1)audio.playTrack(1);
	}
	/**
	 * Resets the script variables and queue, loads /var.s and steps it synchronously until it ends
	 * (gameState 5); loadingFlag keeps run off the same queue meanwhile.
	 */
	public void runScript() {
        loadingFlag = true;
        scriptVariables = new Vector();
        scriptLines = new Vector();


        loadScript(mainLoader, "/var.s");

        
		gameState = 3;

		while(gameState != 5)
        {
			processNextMessage();
        }
        loadingFlag = false;
    }

	private void addScriptLine(String s)
    {
            scriptLines.addElement(s);
    }
	// Splits a script into trimmed lines; entryIndex marks the first message or scene-end line
	private boolean loadScript(ResourceLoader r, String path)
    {
            entryIndex = 0;
            if(path==null) return false;
            // A script missing from r is read from co.pak instead.
            if(r.indexOf(path) <0)r=imageLoader;
            gameState = 4;
            currentResource = path;
            String s = r.loadText(path);
            // The added \r ends the last line like the others. Lines split on \r and are trimmed,
            // so "M/1.pak\r\n4hi" gives "M/1.pak" and "4hi".
            s += '\r';

        	 int num = 0;
        	 int marker = 0;
        	 scriptLineIndex = 0;
        	 scriptLines.removeAllElements();
             int comas = s.length();
             String tmp = null;
             System.out.println("com=" + comas);
             for(int index = 0; index < comas; index++)
             {
            	 if(s.charAt(index)=='\r') {
	            	 tmp = new String(s.substring(marker, index).trim());
	            	 marker=index;
	            	 if(tmp.trim().length() > 0){
	            		 // paint's loading bar measures progress as scriptLineIndex out of
	            		 // entryIndex, the lines before the first message or scene-end line.
	            		 if(
 (tmp.charAt(0) == '4' || tmp.charAt(0) == 'I')
	            				 && entryIndex == 0)
	            			 entryIndex = scriptLines.size();
	            		
	            		 scriptLines.addElement(tmp);
	            	 }
            	 }
            	 System.out.print(s.charAt(index) + " ");
             }
             if(entryIndex == 0)entryIndex = scriptLines.size();
             System.gc();
             gameState = 3;
             return true;
    }
	 private void jumpToScript(String s)
     {
             currentScript = s;
             if(!s.equals("/13.s"))resumeScript = s;
             currentLabel = mapName;
             gameState = 5;
             loadScript(mainLoader, s);
             scriptLineIndex = -1;
     }
	// Runs one script line; its first character selects the command
	public final boolean executeCommand(String text)
      {
              // A line ending in ':' is a label and does nothing.
              if(text.charAt(text.length()-1) == ':') return true;

              String string2 = null;
              int num = 0;
              NamedValue t = new NamedValue();
	System.out.println("case="+(int)text.charAt(0));
	System.out.println("case="+(text.charAt(0)));
              
              switch(text.charAt(0))
              {

              // Map: file, tile sheet and number of layout variants.
              case '3':
                      openMap(getCsvField(text,1),getCsvField(text,2),this.getIntField(text,3));
                      break;
              // Declares a variable. Twenty unnamed entries are added first, so declared variables
              // start at position 20, matching flags[i-20]; "s" replaces position 1 instead.
              case '7':
            		 if( scriptVariables.size() < 20)
            		 {
	            		 for(int z = 0;z<20;z++)
	            		 {
	            			 NamedValue pad = new NamedValue();
	            			 pad.name = "";
	                         scriptVariables.addElement(pad);
	            		 }
               		}
            		 string2 = getCsvField(text,1);
                     num = this.getIntField(text,2);
                     t.name=string2;
                     t.value=num;
                     if(t.name.equals("s"))
                    	 scriptVariables.setElementAt(t,1);
                     else
                     scriptVariables.addElement(t);
                     
                     System.out.println("size="+scriptVariables.size());
                     break;
              // Sets a variable's value; an unknown name writes to the entry at position 0.
              case '8':
              		NamedValue first;
            		if( findVariable(getCsvField(text,1))<0)
            		{
        				first = (NamedValue) scriptVariables.elementAt(0);
        				 
            		}
            		else{
	            		first = (NamedValue)scriptVariables.elementAt(findVariable(getCsvField(text,1)));
            		}
	                num = this.getIntField(text,2);
	                int i = findVariable(getCsvField(text,1));
	                System.out.println("num=" + i);
	                first.value = num;
	                this.currentMapId=num;
	                // Only a positive value is persisted, in "SCENE"+roleId: the scene flags in record 1,
	                // the other variables in record 2. Any RecordStore or index error is swallowed and
	                // the in-memory value stays set.
	                if(currentMapId>0)
	                {
		                try{
		                	RecordStore rs = RecordStore.openRecordStore("SCENE"+roleId, true);
		                	System.out.println("eeeeeeedb="+rs.getNumRecords());
		                     if(rs.getNumRecords() <= 0)
		                     {
		                    	 // For "s" the value is a scene number, and byte value-1 of the
		                    	 // scene flags is set.
		                    	 if( first.name.equals("s")){
		                    		 for(int y=0;y<20;y++)
		                         		sceneFlags[y]=0;
		                    		 sceneFlags[this.currentMapId-1]=1;
		                    		 rs.addRecord(sceneFlags, 0, sceneFlags.length);
		                    		 System.out.println("next="+rs.getNextRecordID());
		                    	 }else{
		                    		 for(int y=20;y<scriptVariables.size();y++)
		                          		flags[y-20]=0;
		                    		flags[i-20]= (byte)first.value;
		                    		System.out.println("varvar[num-20]="+flags[i-20]);
		                    		// record 1 holds the scene flags (none reached yet), record 2
		                    		// the variables
		                    		rs.addRecord(new byte[sceneFlags.length], 0, sceneFlags.length);
		                    		rs.addRecord(flags,
		                        			 0,
		                        			 flags.length);
		                    	 }
		                     }
		                     else
		                     {
		                    	 if( first.name.equals("s")){
			                    	 byte[] b = rs.getRecord(1);
			                    	 System.out.println("b.length = "+b.length);
			                    	 b[this.currentMapId-1] = 1;
			                    	 int j = 0;
			                    	  for(int y=0;y<b.length;y++)
			                          {
			                                 if(b[y]==1) j++;
			                          }
			                    	 // The flags are written only when currentMapId is at least
			                    	 // the number of reached scenes: reaching scene 4 with scenes
			                    	 // 1, 2 and 4 set (3 ones) writes them.
			                    	 if(currentMapId>=j){
					                     rs.setRecord(1,b,0,b.length);
			                    	 }
                    	 		}
		                    	 else
		                         {
                    	 			rs.getRecord(1);
      		                    		 for(int y=20;y<scriptVariables.size();y++)
      		                    		 {
      		                    		 }
      		                    		flags[i-20]= (byte)first.value;
      		                    		if (rs.getNumRecords() < 2) rs.addRecord(flags, 0, flags.length);
                    	 				else rs.setRecord(2,flags,0,flags.length);
		                         }
		                     }
		                     rs.closeRecordStore();
		                }
		                catch(Exception exception)
		                {
		                }
	                }
                   break;
              // Starts timed mode, which paint counts down from 180 seconds.
              case 'N':
            	  timerStarted = 0;
            	  timedMode = true;
                    break;
              // Loading screen with the field as banner; keys stay blocked until an 'I' line.
              case 'H':
            	  requestScene(getCsvField(text,1));
  	            break;
              case 'i':
            	  openSceneSelect();
  	            break;
              case 'I':
            	  onSceneEnd();
            	  System.gc();
  	            break;
              // Spawns one unit: class, direction word (first letter l, r or u, anything else
              // down), column and row.
              case '<':
              		num = this.getIntField(text,1);
              		String string = getCsvField(text,2);
              		int col = this.getIntField(text,3);
              		int row = this.getIntField(text,4);
              		string = string.toLowerCase();
              		spawnUnit(
                    		 num, parseDirection(string),col,row);
                      break;
              case '0':
              	
              	         scrollToCell(this.getIntField(text,1),this.getIntField(text,2));
              	         break;
              case '>':
              		string = getCsvField(text,1);
              		string = string.toLowerCase();
              		player.setDirection(parseDirection(string));
                      break;	
                    // Loads a map pack by name.
                    case 'M':
        	loadMap(getCsvField(text,1));
    	            break;
                       // Yes/no question for the mini game, then state 53.
                       case 'L':
                    	   miniPanel = new IconGrid( "进入小游戏",choiceLabels,5,10,1,2,40,true,true);
						   miniPanel.centerY();
		                   miniPanel.show();
						   miniPanel.setVisible(true);
						   miniPanel.tick();
						   screenState = 53;
					   break;
                      case 'K':
                    	  extraPanel = new IconGrid( "是否同意",choiceLabels,5,10,1,2,40,true,true);
							extraPanel.centerY();
			                extraPanel.show();
							extraPanel.setVisible(true);
							extraPanel.tick();
							screenState = 56;
   	             break;
                       // Adds an item: id, then "true" to announce it with a message.
                       case 'O':
                	addItem((byte)this.getIntField(text,1)
                			, this.getBooleanField(text,2));
        	            break;
         case 'G':
        	 openShop();
             break;
              // Uses the return point: when only marked (activeSlot 0) /start.s runs; otherwise
              // the saved map and script load and the next scene end scrolls to the saved cell.
              case 'g':
            	  if(activeSlot == 0)
  				{
  					jumpToScript("/start.s");
  					activeSlot = 1;
  					break;
  				}
  				loadMap(mapLabel);
  				jumpToScript(mapTitle);
  				activeSlot = 3;
  				break;
                case 'j':
                	onEvent(99);
                break;
                case 'f':
                	autoPlay = false;
                	break;
              // Refills HP, mana and stamina to their maximums.
              case 'V':
                  this.restoreHp(player.maxHp);
                  this.restoreMana(player.maxMana);
                  this.restoreStamina(player.maxStamina);
            	          break;
              case ']':
            		  
            		  levelUp();
            	          break;
                      // Sets a unit's active flag by id; the id must belong to a unit, since
                      // findUnit returns null otherwise.
                      case 'C':
                      findUnit(this.getIntField(text,1)).active = this.getBooleanField(text,2);
           	             break;

                     case 'd':
                            spawnUnits(this.getIntField(text,1),this.getIntField(text,2));
                    break;
              // Dialogue: portrait side (0 left), portrait number 0-5, speaker name and text.
              case '1':
            	  showDialogue(getIntField(text,1),getIntField(text,2)  ,getCsvField(text, 3),getCsvField(text, 4));
                      break;
              // Message: text, duration in ms (0 or less means 1000) and "true" for scrolling.
              case '4':
            	  int delay = getIntField(text,2);
		        	if(delay<=0)delay = 1000;
	        			showMessage(getCsvField(text, 1),delay,this.getBooleanField(text,3));
                      break;
                    // Saves the game and returns to the title.
                    case '2':
            	  saveGame();
            	  clearScene();
                      break;

              // Ends the script: the index moves past the last line, so the next step finds the
              // queue finished.
              case ';':
            	  gameState = 5;
                         scriptLineIndex = scriptLines.size();
                         break;
              case '9':
            	  // on a false condition skip ahead to the next "a" line
            	  if(!evaluateCondition(getCsvField(text,1)))
                      {
                              Object ns = null;
                              int size = scriptLines.size();
                              // scriptLineIndex is the read cursor. It stops on the "a" line
                              // itself, or at the end of the script if there is none.
                              for(int k = scriptLineIndex; k < size; k++)
                              {
                                      if(((String)scriptLines.elementAt(k)).compareTo("a") == 0)break;
                                      scriptLineIndex++;
                              }
                      }
            	  break;
              
              // Continues in another script file.
              case '6':
	                  jumpToScript(getCsvField(text,1));
	                  break;

              }
              
              

              return true;
      }
	
		/**
		 * Shows the travel menu of 14 scenes from the role's scene flags, with unreached scenes
		 * labelled as such; nothing opens when the role has no scene record.
		 */
		public void openSceneSelect()
		{
				try
				{
			        RecordStore rs = RecordStore.openRecordStore("SCENE"+roleId, true);
                     if(rs.getNumRecords() <= 0){
                    	rs.closeRecordStore();
                    	return; 
                     }
                    reachedScenes = rs.getRecord(1);
                    for(int j = 0; j < reachedScenes.length; j++)
                    {
                    }
                    rs.closeRecordStore();
				String s[] = new String[14];
				for(int j = 0; j < 14; j++)
					if(reachedScenes[j] == 1)
						s[j] = sceneLabels[j];
					else
						s[j] = "未到达";
				travelMenu  = new IconGrid("选择场景", s,22, 12, 6, 2, 60, true,true);
				travelMenu.centerY();
				travelMenu.show();
				travelMenu.setVisible(true);
				travelMenu.tick();
				screenState = 43;
				}
				catch(Exception ex){}
				
		}
		/**
		 * Marks the return point at the player's cell on the current map and script, unless a cell
		 * is already pending, and places an inactive class-4 unit there.
		 */
		private void markSpot()
		{
			mapLabel = currentLabel;
			mapTitle = currentFile;
			if(pendingX == -1)
				pendingX = player.mapX/cellWidth;
			if(pendingY == -1)
				pendingY = player.mapY/cellHeight;
			activeSlot = 0;
			spawnUnit(4, 1,
						pendingX,pendingY).active = false;
	
		}

       /**
        * First letter l, r or u gives 2, 4 or 3; anything else gives 1 (down).
        */
       public int parseDirection(String string)
	{
		int i = 1;
		char charAti = string.charAt(0);
		if(charAti == 'l')
			i = 2;
	else if(charAti == 'r')
			i = 4;
		else if(charAti == 'u')
			i = 3;
		return i;
	}
/**
 * Returns the opposite direction: 1 and 3 swap, 2 and 4 swap, other values give 1.
 */
public int rotateDirection(int direction)
{
	int dir = 1;
	switch (direction)
	{
		case 1:
			dir = 3;
			break;

		case 2:
			dir = 4;
			break;

		case 3:
			dir = 1;
			break;

		case 4:
			dir = 2;
			break;
	}

	return dir;
}

      /**
       * Evaluates "name op number" where op is the first of <, =, > or ! found in that order:
       * "gold>100" compares gold's value with 100. An unknown variable counts as 0, and a string
       * without an operator is false.
       */
      public final boolean evaluateCondition(String string)
      {
              String s         = "";
              int i           = 0;
              String nums[]    = new String[]{"<", "=", ">", "!"};
              int sortedIndex     = 0;
              int pos         = 0;
              int nLen        = nums.length;
              for(int j = 0; j < nLen; j++)
              {
                      pos = string.indexOf(nums[j]);
                      if(pos >= 0)
                      {
                              sortedIndex = j;
                              break;
                      }
              }
              if(pos < 0) return false;
              int value = findEntryValue(string.substring(0, pos));
              int target = parseIntOrZero( string.substring(pos + 1, string.length()));
              switch(sortedIndex)
              {
              case 0: return value < target;
              case 1: return value == target;
              case 2: return value > target;
              case 3: return value != target;
              }

              return true;
      }

      /**
       * Case-insensitive position of a variable name in scriptVariables, or -1.
       */
      public final int findVariable(String str1) {
            int i = 0;
          int size = scriptVariables.size();
          for (; i < size; i++)
          {
             if (((NamedValue)scriptVariables.elementAt(i)).name.toLowerCase().compareTo(str1.toLowerCase()) == 0)
                return i;
          }
          return -1;
          }



	static final String chatLabels[] = { "\u4f5c\u8005\u540d\u5b57\uff1a", "\u53d1\u8a00\u5185\u5bb9\uff1a" };

	boolean needRestart;
	public static int borderColor = 0x85000000;
	byte musicFlag;

	
	
	/**
	 * Value of the first variable with that name in any case, or 0.
	 */
	public final int findEntryValue(String s) {
		int i = scriptVariables.size();
		for (int j = 0; j < i; j++) {
			NamedValue namedvalue = (NamedValue) scriptVariables.elementAt(j);
			if (namedvalue.name.toLowerCase().compareTo(s.toLowerCase()) == 0) {
				return namedvalue.value;
			}
		} 

		return 0;
	}
	
	
    /**
     * Drops the command character and returns comma-separated field i (from 1) of the rest: for
     * "3/a.m,/t.png,2" field 2 is "/t.png". Returns null on errors.
     */
    public final String getCsvField(String s, int i) {
        try {
            s = new String(s.substring(1, s.length()).trim());
            return splitField(s + ",", i, ",");
        } catch (Exception e) {
            return null;
        }
    }
	
	/**
	 * True only for the text "true" in any case.
	 */
	public final boolean getBooleanField(String s, int i) {
        try {
            if (getCsvField(s, i).toLowerCase().compareTo("true") != 0)
                return false;
            else
                return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Field i as an integer, 0 when missing or not a number.
     */
    public final int getIntField(String s, int i) {
        try {
            return parseIntOrZero(getCsvField(s, i));
        } catch (Exception e) {
            return 0;
        }
    }
    
  
    /**
     * Runs the next queued script line while gameState is 3; when the queue is used up it sets
     * gameState 5 and clears it. Commands that set gameState 4 hold the queue until something sets
     * 3 again.
     */
    public final void processNextMessage() {
        if (gameState == 3)
            if (scriptLineIndex < scriptLines.size()) {
                executeCommand((String) scriptLines.elementAt(scriptLineIndex));
                scriptLineIndex++;
            } else {
                gameState = 5;
                scriptLines.removeAllElements();
                entryIndex = 0;
            }
    }
    
	public void drawPanel(Graphics g, int x, int y, int width, int height, boolean translucent) {		
		// Without translucent, the fill is opaque and the size is not clamped. With translucent,
		// the size is clamped to at least 8x16 so the inner block stays positive.
		if (!translucent) {
			g.setColor(0x790000);
			g.fillRect(x + 3, y + 3, width - 6, height - 6);		
		}
		if (translucent) {
			if(width < 8){
				width = 8;
			}
			if(height < 16){
				height = 16;
			}
			borderColor = 0x85000000;
			fillBlock(g, borderColor, x + 3, y + 3, width - 6, height - 6);			
			
		}
		// borderImages is a 3x3 set of 8-pixel pieces: 0-2 the top row, 3 and 5 the sides, 6-8 the
		// bottom row. Edges are tiled under a clip and the corners drawn last.
		Image topEdge = borderImages[1];
		Image bottomEdge = borderImages[7];
		g.setClip(x - 3, y, width -4, height );
		for (int i = 0; i < (width / topEdge.getWidth()) + 1; i++) {
			drawIcon(g, topEdge, x + topEdge.getWidth() * i + 4, y);
			drawIcon(g, bottomEdge, x + topEdge.getWidth() * i + 4, (y + height) - bottomEdge.getHeight() );
		}
		Image leftEdge = borderImages[3];
		Image rightEdge = borderImages[5];
		g.setClip(x, y + 3, width, height -6);
		for (int i = 0; i < (height / leftEdge.getHeight()) + 1; i++) {
			drawIcon(g, leftEdge, x, y + leftEdge.getHeight() * i);
			drawIcon(g, rightEdge, (x + width) - rightEdge.getWidth(), y + rightEdge.getHeight() * i );
		}
		// The clip goes back to the full screen before the corners are drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
		drawIcon(g, borderImages[0], x , y);
		drawIcon(g, borderImages[2], (x + width) - borderImages[2].getWidth(), y);
		drawIcon(g, borderImages[6], x, y + height - borderImages[6].getHeight());
		drawIcon(g, borderImages[8], (x + width) - borderImages[8].getWidth(), (y + height)
				- borderImages[8].getHeight());
	}
    /**
     * drawRGB with alpha processing lets the ARGB colour blend; the high byte of color sets its
     * opacity.
     */
    public void fillBlock(Graphics g, int color, int x, int y, int width, int height) {		
		int pixels[] = new int[width * height];
		for (int k = 0; k < pixels.length; k++) {
			pixels[k] = color;
		}
		g.drawRGB(pixels, 0, width, x, y, width, height, true);
	}
	/**
	 * Returns field n (from 1) of s separated by s1, or null when s has fewer fields; the last
	 * field runs to the end of s. For "ab cd ef" with " ", field 2 is "cd".
	 */
	public String splitField(String s, int n, String s1) {
		int i = findDelimiterStart(s, n, s1);
		if(i == -1){return null;}
		int j = findDelimiterEnd(s, n, s1);
		return new String(s.substring(i, j));
	}
	
	/**
	 * Start of field n: skips n-1 separators, returning -1 when one is missing.
	 */
	public int findDelimiterStart(String s, int n, String s1) {
		if(n == 1){return 0;}
		int i = 0;
		int j = 1;

		do {
			int k = s.indexOf(s1, i);
			j++;

			if (k == -1) {
				return -1;
			}

			i = k + s1.length();
		} while (j != n);

		return i;
	}
	
	/**
	 * End of field i: the position of the i-th separator, or the length of s when there are fewer.
	 */
	public int findDelimiterEnd(String s, int i, String s1) {
		int j = 0;
		int from = 0;
		do {
			int k = s.indexOf(s1, from);
			if (++j == i || k == -1){return k == -1 ? s.length() : k;}
			from = k + s1.length();
		} while (true);
	}
	/**
	 * Returns 0 for text that is not a decimal integer.
	 */
	public int parseIntOrZero(String s) {
		int i = 0;
		try {
			i = Integer.valueOf(s);
		} catch (NumberFormatException numberformatexception) {
			return 0;
		}

		return i;
	}
	/**
	 * Keeps mapBuffer in step with the camera by shifting the buffered tiles one cell and drawing
	 * only the newly exposed column or row. Only one axis is handled per call, so a diagonal move
	 * finishes on the next frame; the first call after openMap redraws everything.
	 */
	public void updateView() {
		if (firstDraw) {
			redrawAll();
			firstDraw = false;
			return;
		}
		int col = getColumn();
		int row = getRow();
		int visibleCols = getVisibleCols();
		int visibleRows = getVisibleRows();
		if (lastColumn != col || lastRow != row) {
			Graphics mapGraphics = mapBuffer.getGraphics();
			Graphics stripGraphics = stripBuffer.getGraphics();
			int stripWidth = stripBuffer.getWidth();
			int stripHeight = stripBuffer.getHeight();
			stripGraphics.setColor(COLOR_BLACK);
			int endRow = row + visibleRows;
			int endCol = col + visibleCols;
			int bottomRow = endRow - 1;
			int rightCol = endCol - 1;
			// Shifts the buffered tiles one cell left, then draws the new right-hand column.
			if (lastColumn < col) {
				drawIcon(mapGraphics, mapBuffer, -cellWidth, 0);
				for (int r = endRow - 1; r >= row; r--)
					drawCell(mapGraphics, rightCol, r, col, row);

				lastColumn = col;
			} else if (lastColumn > col) {
				// The buffer cannot be shifted right by drawing it onto itself, so each strip of
				// cellHeight is copied into stripBuffer first and then drawn back one cell to the
				// right.
				for (int strip = maxRows; strip >= 0; strip--) {
					stripGraphics.fillRect(0, 0, stripWidth, stripHeight);
					drawIcon(stripGraphics, mapBuffer, 0, -strip * cellHeight);
					drawIcon(mapGraphics, stripBuffer, cellWidth, strip * cellHeight);
				}

				for (int r = endRow - 1; r >= row; r--)
					drawCell(mapGraphics, col, r, col, row);

				lastColumn = col;
			} else if (lastRow < row) {
				// Shifts the buffered tiles one row up, then draws the new bottom row.
				drawIcon(mapGraphics, mapBuffer, 0, -cellHeight);
				for (int c = endCol - 1; c >= col; c--)
					drawCell(mapGraphics, c, bottomRow, col, row);

				lastRow = row;
			} else if (lastRow > row) {
				// Bottom-up order matters here. Each strip lands one row lower, in the row copied
				// out in the pass before, so no row is overwritten before it is read.
				for (int strip = maxRows; strip >= 0; strip--) {
					stripGraphics.fillRect(0, 0, stripWidth, stripHeight);
					drawIcon(stripGraphics, mapBuffer, 0, -strip * cellHeight);
					drawIcon(mapGraphics, stripBuffer, 0, (strip + 1) * cellHeight);
				}

				for (int c = endCol - 1; c >= col; c--)
					drawCell(mapGraphics, c, row, col, row);

				lastRow = row;
			}
		}
	}

	/**
	 * Paints one cell relative to the first visible cell: black first, then the layer 0 and layer
	 * 1 tiles. Cells off the map are skipped.
	 */
	public void drawCell(Graphics g, int col, int row, int firstCol, int firstRow) {
		if (col < mapCols && row < mapHeight && col >= 0 && row >= 0) {
			int x = (col - firstCol) * cellWidth;
			int y = (row - firstRow) * cellHeight;

			g.setColor(COLOR_BLACK);
			g.fillRect(x, y, cellWidth, cellHeight);
			if (getTileByte(col, row,  0) != 0) {
				drawIcon(g, tileImages[getTileByte(col, row, 0) - 1], x, y);
			}
			if (getTileByte(col, row, 1) > 0) {
				drawIcon(g, tileImages[getTileByte(col, row, 1) - 1], x, y);
			}
		}
	}
	
	/**
	 * Draws only the layer 1 tile of a cell.
	 */
	public void drawOverlayCell(Graphics g, int col, int row, int firstCol, int firstRow) {
		if (col < mapCols && row < mapHeight && col >= 0 && row >= 0) {
			int x = (col - firstCol) * cellWidth;
			int y = (row - firstRow) * cellHeight;
			
			if (getTileByte(col, row, 1) > 0) {
				drawIcon(g, tileImages[getTileByte(col, row, 1) - 1], x, y);
			}
		}
	}
	
	/**
	 * Clears the buffer and draws every visible cell, then records the column and row it now
	 * shows.
	 */
	public void redrawAll() {
		Graphics g = mapBuffer.getGraphics();
		g.setColor(COLOR_BLACK);
		g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
		int col = getColumn();
		int row = getRow();
		int rowEnd = row + getVisibleRows();
		int colEnd = col + getVisibleCols();
		for (int r = rowEnd - 1; r >= row; r--)
			for (int c = colEnd - 1; c >= col; c--)
				drawCell(g, c, r, col, row);

		lastColumn = col;
		lastRow = row;
	}
	
	/**
	 * Draws the layer 1 tiles over the whole visible buffer without clearing it.
	 */
	public void renderAll() {
		Graphics g = mapBuffer.getGraphics();
		int col = getColumn();
		int row = getRow();
		int rowEnd = row + getVisibleRows();
		int colEnd = col + getVisibleCols();

        for(int r = rowEnd - 1; r >= row; r--) {
            for(int c = colEnd - 1; c >= col; c--) {
        		drawOverlayCell(g, c, r, col, row);
            }
        }

		lastColumn = col;
		lastRow = row;
	}	
	
	/**
	 * Places mapBuffer so its first cell lines up with the camera: cameraX -40 with 16-pixel cells
	 * draws it at -40 + 32 = -8.
	 */
	public void drawMap(Graphics g) {
		int x = cameraX + ((Math.abs(cameraX)/cellWidth) * cellWidth);
		int y = cameraY + ((Math.abs(cameraY)/cellHeight) * cellHeight);	

		drawIcon(g, mapBuffer, x, y);
	}

	/**
	 * First of the 30 bag slots holding itemA or itemB, or -1.
	 */
	public int findBagSlot(int itemA, int itemB) {
		int slot = 0;
		do {
			if (slot >= 30)
				return -1;
			if (bagItems[slot] == itemA || bagItems[slot] == itemB)
				break;
			slot++;
		} while (true);
		return slot;
	}
	/**
	 * Draws s with glyphs cut from one strip image, each clipped to glyphWidth with gap pixels
	 * between them. The old clip is restored and then replaced by the full 176x208 screen.
	 */
	public void drawNumberString(Graphics g, Image digits, String s, int x, int y, int glyphWidth, int gap) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for (int n = 0; n < s.length(); n++) {
			// The hash of a one-character string equals its char code, so '0'..'9' select glyphs
			// 0..9 in the strip. Each glyph is glyphWidth pixels wide.
			int ch = s.substring(n, n + 1).hashCode();
			int glyphX = n * (glyphWidth + gap) + x;
			// '*' uses the glyph right after '9'
			if (ch == 42)
				ch = 58;
			int glyph = ch - 48;
			g.setClip(glyphX, y, glyphWidth, digits.getHeight());
			drawIcon(g, digits, glyphX - (glyph * glyphWidth), y);
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		g.setClip(0, 0, 176, 208);
	}
	public void onEvent(int i) {
	}
	public void drawMenuBackground(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, anchorTopLeft);
	}
	public void drawOverlay(Graphics g, boolean flag) {
		g.drawImage(helpImage, 0, 25, anchorTopLeft);
	}

	
	/**
	 * Stops play music and shows the post form with name and content fields; its Send and Back
	 * commands come back to commandAction.
	 */
	public void showPostForm() {
		if (storage[0] == 1) {
			audio.stopPlayer(1);
		}
		Form n1 = new Form(forumMenuItems[2]);
		// The name is limited to 10 characters.
		nameField = new TextField(chatLabels[0], "", 10, TextField.URL);
		contentField = new TextField(chatLabels[1], "", 128, TextField.ANY);
		n1.append(nameField);
		n1.append(contentField);
		n1.addCommand(backCommand);
		n1.addCommand(sendCommand);
		n1.setCommandListener(this);
		App.display.setCurrent(n1);
	}
	
	/**
	 * Downloader callback. Start shows a long scrolling message chosen by fetchMode, done shows
	 * the result, progress updates scene downloads, and errors show a failure message and drop the
	 * forum menus.
	 */
	public void onStatus(int event, int param) {
		switch (event) {
		case Downloader.CODE_START:
			String tip = null;
			switch (fetchMode) {
			case FETCH_SCENE:
				tip = "\u6e38\u620f\u9700\u8981\u4e0b\u8f7d10K\u5de6\u53f3\u573a\u666f\u6570\u636e\uff0c\u8fd9\u9700\u898130\u79d2\u5de6\u53f3\u3002\u6b63\u5728\u8fde\u63a5\u7f51\u7edc\uff0c\u8bf7\u7a0d\u5019...";
				break;
			case FETCH_NOTICE:
				tip = "\u8bfb\u53d6" + forumMenuItems[0] + "...";
				break;
			case FETCH_POST:
				tip = "\u6b63\u5728\u53d1\u9001\u6d88\u606f...";
				break;
			case FETCH_READ:
				tip = "\u6b63\u5728\u63a5\u6536\u6570\u636e...";
				break;
			}
			// Ten minutes, so the message stays until the done or error callback replaces it.
			showMessage(tip, 60000 * 10, true);
			repaintScreen();
			break;
		case Downloader.CODE_DONE:
			switch (fetchMode) {
			case FETCH_SCENE:
				repaintScreen();
				showMessage("\u4e0b\u8f7d\u5b8c\u6210\uff0c\u4fdd\u5b58\u6570\u636e\uff01", 1000, false);
				break;
			case FETCH_NOTICE:
				// An empty notice text goes straight back to play.
				if(connection.getText().length() > 0){
					showMessage(connection.getText(), 2000, false);
				}else{
					 screenState = 11;
	                    forumMenu = null;
	                    gameMenu = null;
	                    needRestart = true;
					}
				break;
			case FETCH_POST:
				System.out.println("ffff");
				showMessage("\u6d88\u606f\u53d1\u9001\u6210\u529f\uff01", 1000, false);
				break;
			case FETCH_READ:
				// The message form is shown over the canvas right after this short message.
				showMessage("\u6b63\u5728\u65ad\u5f00\u7f51\u7edc.", 500, false);
				showMessages(connection.getText());
				break;
			}
			repaintScreen();
			break;
		case Downloader.CODE_PROGRESS:
			if (fetchMode == FETCH_SCENE)
				showMessage("\u4e0b\u8f7d\u8fdb\u5ea6\uff1a" + connection.getProgress() + "%", 1000, false);
			break;
		case Downloader.CODE_ERROR:	
		case 101:
			// The message closes back to play (finishMessage).
			showMessage("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01", 2000, false);	
            forumMenu = null;
            gameMenu = null;
            needRestart = true;											
			break;
		}
	}
	
	// Decodes UTF-8 bytes; the returned string starts after the first decoded character
	public static String decodeUtf8(byte data[], int offset, int size) {
		// Decodes one-, two- and three-byte UTF-8 sequences; a lead byte with bit 5 set is read as
		// three bytes. Bytes 41 E4 B8 AD give 'A' and U+4E2D, and only U+4E2D is returned.
		char chars[] = new char[size * 2];
		int i = 0;
		int j = 0;
		while (i < size) {
			try {
				char c;
				if ((data[i + offset] & 0x80) != 0)
					if ((data[i + offset] & 0x20) != 0) {
						c = (char) (((data[i + offset] & 0xf) << 12) + ((data[i + 1 + offset] & 0x3f) << 6)
								+ (data[i + 2 + offset] & 0x3f));
						i += 3;
					} else {
						c = (char) (((data[i + offset] & 0x1f) << 6) + (data[i + 1 + offset] & 0x3f));
						i += 2;
					}
				else {
					c = (char) data[i + offset];
					i++;
				}
				chars[j++] = c;
			} catch (Exception exception) {
				// a sequence cut off at the end of the data ends the text
				break;
			}
		}
		return j > 1 ? new String(chars, 1, j - 1) : "";
	}

	/**
	 * Shows downloaded forum text in a form: '|' separates lines and a rule follows every second
	 * line. Back, next page and previous page return to commandAction.
	 */
	public void showMessages(String s) {
		if (storage[0] == 1) {
			audio.stopPlayer(1);
		}
		Form n1 = new Form(forumMenuItems[1]);
		String lines[] = wrapText2(s.replace('|', '\n'), 999999);
		for (int k1 = 0; k1 < lines.length; k1++) {
			n1.append(lines[k1] + '\n');
			if (k1 % 2 == 1)
				n1.append("------------------------\n");
		}
		n1.addCommand(backCommand);
		n1.addCommand(nextPageCommand);
		n1.addCommand(prevPageCommand);
		n1.setCommandListener(this);
		App.display.setCurrent(n1);
	}

	public void sendChatMessage(String s, String s1) {
		// Set before the download so that the callbacks in onStatus report a send.
		fetchMode = FETCH_POST;
		System.out.println("uname=" + s);
		System.out.println("msg=" + s1);
		
		// Name and message are trimmed and encoded with Downloader.encodeParam into a sendMSG
		// request on the chosen server.
		if(serverIndex == 0){
			connection.download((serverUrl + "c=sendMSG&j=" + "5" + "&uname=" + Downloader.encodeParam(s.trim())
					+ "&msg=" + Downloader.encodeParam(s1.trim())).trim());
		}else{
			connection.download((backupServerUrl + "c=sendMSG&j=" + "5" + "&uname=" + Downloader.encodeParam(s.trim())
					+ "&msg=" + Downloader.encodeParam(s1.trim())).trim());
		}
	}
	
	
	/**
	 * Stores up to ten characters of keySuffix in record 1 of "TJR", each as its offset from 'A',
	 * with -1 for unused positions; 'C' is stored as 2.
	 */
	private boolean saveUserName() {
		byte data[] = new byte[10];
		try {
			// Open up a record store
			RecordStore recordStore = RecordStore.openRecordStore("TJR", true);

			for (int i = 0; i < 10; i++) {
		        if (keySuffix.length() > i) {
		            data[i] = (byte)(keySuffix.charAt(i) - 'A');
		        } else {
		            data[i] = -1;
		        }
		    }

			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.err.println("Exception caught while saving record");
			e.printStackTrace();
		}

		System.gc();

		return true;
	}

	/**
	 * Reverses saveUserName: each byte other than -1 becomes 'A' plus that byte. Returns false and
	 * leaves keySuffix empty when "TJR" does not exist, since it is opened without create.
	 */
	private boolean loadUserName() {
		boolean ret = false;
		byte data[] = new byte[10];
		try {
			keySuffix = "";
			// Open up a record store
			RecordStore recordStore = RecordStore.openRecordStore("TJR", false);

			if (recordStore.getNumRecords() > 0) {
		            recordStore.getRecord(1, data, 0);
		            
		        	if(keySuffix == "") {
		        		for (int i = 0; i < 10; i++) {
		                    byte b = data[i];
		                    if (b != -1) {
		                    	keySuffix += "" + (char)(b + 'A');
		                    }
		                }
		        	}
		        	
					ret = true;
			}

			recordStore.closeRecordStore();

		} catch (Exception e) {
			return false;
		}

		System.gc();

		return ret;
	}
	/**
	 * Keeps musicFlag as the single byte of record 1 in "BGM".
	 */
	private boolean saveMusicFlag() {
		byte data[] = new byte[1];
		try {
			// Open up a record store
			RecordStore recordStore = RecordStore.openRecordStore("BGM", true);

			data[0] = musicFlag;

			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, data, 0, data.length);
			} else {
				recordStore.addRecord(data, 0, data.length);
			}

			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.err.println("Exception caught while saving record");
			e.printStackTrace();
		}

		System.gc();

		return true;
	}

	/**
	 * Reads musicFlag back from "BGM"; 0 and false when the store is missing or empty.
	 */
	private boolean loadMusicFlag() {
		boolean ret = false;
		byte data[] = new byte[1];
		try {
			musicFlag = 0;
			// Open up a record store
			RecordStore recordStore = RecordStore.openRecordStore("BGM", false);

			if (recordStore.getNumRecords() > 0) {
		            recordStore.getRecord(1, data, 0);
		        	musicFlag = data[0];					
					ret = true;
			}

			recordStore.closeRecordStore();

		} catch (Exception e) {
			return false;
		}

		System.gc();

		return ret;
	}


	/**
	 * Asks for the player code: confirmCommand keeps one of at least 4 characters and exitCommand
	 * quits while none is stored (see commandAction).
	 */
	public void onPause() {
		Form form = new Form("玩家代码");
		passwordField = new TextField("请输入至少4个字符:", "", 10, TextField.ANY);
		form.append(passwordField);
		form.addCommand(confirmCommand);
		form.addCommand(exitCommand);
		form.setCommandListener(this);
		App.display.setCurrent(form);
	}


	boolean showPickupText = true;
	// screen positions of the skill icons
	static final int[] xx = { 50, 50, 99, 86, 86, 112, 112, 112 };
	static final int[] yy = { 67, 93, 37, 66, 93, 66, 93, 120 };
	Image portraitImage;
	Image skillTreeImage;
	Image lockedImage;
	Image moneyIcon;
	Image tagIcon;
	Image currentImage;
	int splashStep;
	int blinkTick;
	static Vector actors = new Vector();
	int mapRows;
	int areaNameTimer;
	String[] areaNames;
	boolean showBackground = true;
	boolean showMiniMap = false;
	String pickupText = "";
	private static int loadedCount;
	public int totalCount;
	int timeLeft;
	long lastTick;
	long now;
	/**
	 * Timed mode started by script command 'N': paint counts timeLeft down from 180 once per
	 * second, keeps adding class-24 units, and loads /go1.s once time has run out for more than 20
	 * paints.
	 */
	boolean timedMode = false;
	String resultText = "";
	int speakerSide;
	int firstLine;
	Image speakerImage;
	String speakerName;
	String[] dialogLines;
	int visibleLines;
	int gameOverTicks;
	int cursorX;
	int cursorY;

	/**
	 * Draws the screen chosen by screenState. Play and the overlays opened during play share one
	 * branch that draws the map, effects and depth-sorted actors, timed-mode text, open menus, the
	 * HUD and hints; the other screens draw their own backgrounds and panels.
	 */
	public void paint(Graphics g) {
		g.setFont(smallFont);
		switch (screenState) {
			case 11:
			case 16:
			case 18:
			case 36:
			case 37:
			case 42:
			case 43:
			case 49:
			case 53:
			case 55:
			case 56:
				g.setColor(COLOR_BLACK);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// The cell size is 0 until a map has been opened.
				if (cellWidth != 0 && cellHeight != 0 && screenState != 13) {
					updateView();
					drawMap(g);
					int effectCount = effectList.size();
					int i = 0;
					// Effect shadows go under the actors and only while sfxEnabled is set.
					if (sfxEnabled) {
						for (; i < effectCount; i++) {
							EnemyWave effect = (EnemyWave) effectList.elementAt(i);
							if (!effect.finished) {
								effect.drawShadows(g, cameraX, cameraY);
							}
						}
					}
					// Actors are drawn ordered by y + height (selection sort done while drawing)
					int actorCount = actorList.size();
					int[] sortKeys = new int[actorCount];
					int[] order = new int[actorCount];
					boolean firstPass = true;
					// Element 0 is read before the loop, so actorList must hold the player. Keys
					// {50, 30, 40} are drawn in the order 30, 40, 50, so lower actors overlap
					// higher ones.
					Unit first = (Unit) actorList.elementAt(0);
					sortKeys[0] = first.mapY + first.height;
					order[0] = 0;
					for (int pos = 0; pos < actorCount; pos++) {
						if (pos < actorCount - 1) {
							int minKey = sortKeys[pos];
							int minIndex = order[pos];
							int minPos = pos;
							for (int next = pos + 1; next < actorCount; next++) {
								// The keys are read from the actors during the first pass only.
								if (firstPass) {
									Unit actor = (Unit) actorList.elementAt(next);
									sortKeys[next] = actor.mapY + actor.height;
									order[next] = next;
								}
								if (sortKeys[next] < minKey) {
									minKey = sortKeys[next];
									minIndex = order[next];
									minPos = next;
								}
							}
							firstPass = false;
							sortKeys[minPos] = sortKeys[pos];
							sortKeys[pos] = minKey;
							order[minPos] = order[pos];
							order[pos] = minIndex;
						}
						Unit actor = (Unit) actorList.elementAt(order[pos]);
						if (actor.onScreen && isOnScreen(actor)) {
							actor.draw(g, cameraX, cameraY);
							if (actor.isMessageShowing()) {
								actor.drawMessage(g);
							}
						}
					}
					for (int k = 0; k < effectCount; k++) {
						EnemyWave effect = (EnemyWave) effectList.elementAt(k);
						if (!effect.finished) {
							effect.draw(g, cameraX, cameraY);
						}
					}
				}
				if (timedMode) {
					if (timerStarted == 0) {
						timeLeft = 180;
						lastTick = System.currentTimeMillis();
						timerStarted++;
					}
					if (gameOverTicks > 20) {
						timedMode = false;
						loadScript(mainLoader, "/go1.s");
						gameOverTicks = 0;
					}
					if (timeLeft == 0) {
						gameOverTicks++;
						g.drawString("\u65f6\u95f4\u5230\uff0c\u6e38\u620f\u7ed3\u675f", 50, 80, 0);
					}
					g.setClip(0, 0, 176, 208);
					g.setColor(255, 0, 0);
					g.drawString("\u65f6\u95f4:", 5, 190, 0);
					if (timeLeft > 0) {
						now = System.currentTimeMillis();
						// count down once per second
						if (now - lastTick > 1000L) {
							lastTick = now;
							timeLeft--;
						}
					}
					drawNumberString(g, numberImage, "" + timeLeft, 30, 190, 6, 2);
					// While time remains and fewer than five actors exist, one class-24 unit
					// appears per paint in cells 2 to 11.
					if (timeLeft > 0 && actorList.size() < 5) {
						spawnUnit(24, 2, Math.abs(random.nextInt() % 10) + 2, Math.abs(random.nextInt() % 10) + 2);
					}
				}
				if (characterMenu != null && fromPause) {
					characterMenu.paint(g);
				}
				if (gameMenu != null) {
					gameMenu.paint(g);
				}
				if (travelMenu != null) {
					travelMenu.paint(g);
				}
				if (menu != null) {
					menu.paint(g);
				}
				if (miniPanel != null) {
					miniPanel.paint(g);
				}
				if (extraPanel != null) {
					extraPanel.paint(g);
				}
				// Banner text in red with a black outline.
				drawOutlinedText(g, bannerText, 100, 2, 0, 16711680);
				paintHud(g);
				// While the spell name shows (timer below 20), any pickup text is discarded. Pickup
				// text can only appear while the timer is in 20..39.
				if (hintTimer < 20) {
					// spell name with a black outline
					g.setColor(COLOR_BLACK);
					// The outline is black copies offset by 1 px in four directions, then white on
					// top.
					g.drawString(skillNames[player.spellKind], (screenWidth - smallFont.stringWidth(skillNames[player.spellKind])) / 2 + 1, screenHeight - 42, anchorTopLeft);
					g.drawString(skillNames[player.spellKind], (screenWidth - smallFont.stringWidth(skillNames[player.spellKind])) / 2 - 1, screenHeight - 42, anchorTopLeft);
					g.drawString(skillNames[player.spellKind], (screenWidth - smallFont.stringWidth(skillNames[player.spellKind])) / 2, screenHeight - 42 + 1, anchorTopLeft);
					g.drawString(skillNames[player.spellKind], (screenWidth - smallFont.stringWidth(skillNames[player.spellKind])) / 2, screenHeight - 42 - 1, anchorTopLeft);
					g.setColor(COLOR_WHITE);
					g.drawString(skillNames[player.spellKind], (screenWidth - smallFont.stringWidth(skillNames[player.spellKind])) / 2, screenHeight - 42, anchorTopLeft);
					hintText = "";
					hintVisible = false;
				} else if (hintVisible && hintTimer >= 20 && hintTimer < 40) {
					drawOutlinedText(g, hintText, screenWidth - smallFont.stringWidth(hintText) - 10, screenHeight - 48, 0, 16777215);
				} else {
					hintVisible = false;
					hintText = "";
				}
				if (screenState == 55) {
					// dialog box
					drawPanel(g, 2, screenHeight - 60, 172, 55, true);
					int imageX = 0;
					int imageY = 0;
					// Mode 0 puts the portrait at the left and the text at x 53; otherwise the
					// text starts at x 12 and the portrait sits at the right, both bottom-aligned
					// at y 204.
					if (speakerSide == 0) {
						drawOutlinedText(g, speakerName, 53, 158, 16777215, 0);
						int leftX = 2;
						if (speakerImage != null) {
							int leftY = 204 - speakerImage.getHeight();
							g.drawImage(speakerImage, leftX, leftY, 0);
						}
						int shown = 0;
						int line = this.firstLine;
						while (true) {
							if (line >= dialogLines.length) {
								break;
							}
							drawOutlinedText(g, dialogLines[line], 53, 174 + (line - this.firstLine) * 14, 0, 16777215);
							shown++;
							if (shown >= visibleLines) {
								break;
							}
							line++;
						}
					} else {
						drawOutlinedText(g, speakerName, 12, 158, 16777215, 0);
						if (speakerImage != null) {
							imageX = 174 - speakerImage.getWidth();
						}
						if (speakerImage != null) {
							imageY = 204 - speakerImage.getHeight();
						}
						if (speakerImage != null) {
							g.drawImage(speakerImage, imageX, imageY, 0);
						}
						int shown = 0;
						for (int line = this.firstLine; line < dialogLines.length; line++) {
							drawOutlinedText(g, dialogLines[line], 12, 174 + (line - this.firstLine) * 14, 0, 16777215);
							shown++;
							if (shown >= visibleLines) {
								break;
							}
						}
					}
				}
				// Each blank cell is one white pixel on a 2-pixel grid, and the player's cell is a
				// red 3x3 mark computed with a fixed 16-pixel cell.
				if (showMiniMap) {
					int left = screenWidth / 2 - mapCols + 45;
					int top = screenHeight / 2 - mapHeight - 60;
					g.setColor(COLOR_WHITE);
					for (int row = 0; row < mapHeight; row++) {
						for (int col = 0; col < mapCols; col++) {
							if (getTileByte(col, row, 0) == blankTile) {
								g.fillRect(col * 2 + left, row * 2 + top, 1, 1);
							}
						}
					}
					g.setColor(COLOR_RED);
					g.fillRect(player.mapX / 16 * 2 + left, player.mapY / 16 * 2 + top, 3, 3);
				}
				if (forumMenu != null) {
					forumMenu.paint(g);
				}
				if (connectionMenu != null) {
					connectionMenu.paint(g);
				}
				break;
			case 13:
				{
					if (loadingBar == null) {
						loadingBar = imageLoader.loadImage("/du.png");
					}
					g.setColor(COLOR_BLACK);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.setColor(COLOR_WHITE);
					String s = "\u52a0\u8f7d\u4e2d...";
					g.drawString(s, (screenWidth - smallFont.stringWidth(s)) / 2 - 10, screenHeight / 2 - 20, anchorTopLeft);
					// No bar is drawn until the script has a first message or scene-end line to
					// measure against.
					if (entryIndex <= 0) {
						return;
					}
					if (100 * scriptLineIndex / entryIndex >= 100) {
						int percent = 100;
					}
					g.setColor(COLOR_RED);
					// The width scales to 138 px, e.g. 3 of 6 loaded gives 69. The clip shows only
					// that left part of the bar image, and only when entryIndex is above 5.
					int barWidth = scriptLineIndex * 138 / entryIndex;
					if (barWidth > 138) {
						barWidth = 138;
					}
					if (entryIndex > 5) {
						g.setClip(16, 114, barWidth, 38);
						g.drawImage(loadingBar, 16, 114, 0);
					}
					break;
				}
			case 14:
				if (messageBox != null) {
					messageBox.paint(g);
					g.setColor(255, 255, 0);
					g.drawString("" + pendingText, 50, 50, 0);
				}
				break;
			// blinkTick cycles 0 to 3 so the arrow bobs one pixel per paint.
			case 17:
				drawMap(g);
				if (characterMenu != null) {
					characterMenu.paint(g);
				}
				if (blinkTick++ >= 3) {
					blinkTick = 0;
				}
				drawPanel(g, 25, 28, 128, 150, false);
				statList.paint(g);
				if (statList.firstRow == 7) {
					menuPanel.paint(g);
				}
				if (arrowImage != null) {
					g.drawImage(arrowImage, 128, 149 + blinkTick, anchorTopLeft);
				}
				paintHud(g);
				break;
			// Left panel shows the portrait and gold, the right panel the bag; equipment, shop and
			// trade grids draw on top when present.
			case 24:
				moneyIcon = imageLoader.loadImage("/mn.png");
				this.tagIcon = imageLoader.loadImage("/tt.png");
				drawMap(g);
				if (characterMenu != null && fromPause) {
					characterMenu.paint(g);
				}
				drawPanel(g, 25, 28, 64, 139, false);
				drawPanel(g, screenWidth / 2, 28, 64, 139, false);
				drawIcon(g, portraitImage, 32, 38);
				g.setColor(COLOR_YELLOW);
				g.drawImage(this.tagIcon, screenWidth / 2 + 6, 130, anchorTopLeft);
				g.drawImage(moneyIcon, 32, 146, anchorTopLeft);
				g.drawString(String.valueOf(player.gold), 48, 147, anchorTopLeft);
				bagMenu.paint(g);
				if (equipMenu != null) {
					equipMenu.paint(g);
				}
				if (itemMenu != null) {
					itemMenu.paint(g);
				}
				if (buyMenu != null) {
					buyMenu.paint(g);
				}
				paintHud(g);
				break;
			// Skill screen: the skill tree image, remaining skill points, the icon grid and the
			// detail panel when open.
			case 28:
				drawMap(g);
				if (characterMenu != null) {
					characterMenu.paint(g);
				}
				drawPanel(g, 25, 28, 128, 138, false);
				drawIcon(g, skillTreeImage, screenWidth / 2 - 39, 37);
				g.setColor(COLOR_WHITE);
				g.drawString("\u6280\u80fd\u70b9:" + player.skillPoints, 35, 135, anchorTopLeft);
				skillGrid.paint(g);
				// skills not learned yet are covered
				for (int i = 0; i < spellLevels.length; i++) {
					if (spellLevels[i] <= 0) {
						drawIcon(g, lockedImage, gridX[i], gridY[i]);
					}
				}
				if (skillPanel != null) {
					skillPanel.paint(g);
				}
				paintHud(g);
				break;
			case 38:
			case 41:
			case 48:
			case 50:
				drawMenuBackground(g);
				if (helpPanel != null) {
					helpPanel.paint(g);
				}
				if (menu != null) {
					menu.paint(g);
				}
				if (roleMenu != null) {
					roleMenu.paint(g);
				}
				if (dialogBox != null) {
					dialogBox.paint(g);
				}
				break;
			// The help image goes over the menu background when opened from the help menu,
			// otherwise over the map and whichever menu opened it.
			case 39:
				if (characterMenu == null && gameMenu == null) {
					if (helpPanel != null) {
						drawMenuBackground(g);
						drawOverlay(g, true);
						break;
					}
					drawMap(g);
					drawOverlay(g, true);
					break;
				}
				drawMap(g);
				if (characterMenu != null) {
					characterMenu.paint(g);
				}
				if (gameMenu != null) {
					gameMenu.paint(g);
				}
				drawOverlay(g, true);
				break;
			// Pause screen: centred outlined lines on black.
			case 52:
				{
					g.setColor(COLOR_BLACK);
					g.fillRect(0, 0, screenWidth, screenHeight);
					String[] lines = wrapText2("\u6e38\u620f\u6682\u505c\u6309\u5de6\u8f6f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n",
							screenWidth);
					g.setFont(smallFont);
					for (int i = 0; i < lines.length; i++) {
						drawOutlinedText(g, lines[i], (screenWidth - smallFont.stringWidth(lines[i])) / 2, 80 + i * 15, 16776960, 0);
					}
					break;
				}
			case 60:
				drawPrompt(g);
				break;
			case 100:
				g.setColor(COLOR_WHITE);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (loadingImage != null) {
					g.drawImage(loadingImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			// The prompt text is hidden on one paint in four, when blinkTick is 0.
			case 101:
				{
					drawMenuBackground(g);
					if (blinkTick++ >= 3) {
						blinkTick = 0;
					}
					if (arrowImage != null) {
						g.drawImage(arrowImage, screenWidth - 10, screenHeight + blinkTick - 18, anchorTopLeft);
					}
					g.setFont(smallFont);
					String s = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
					if (blinkTick >= 1) {
						g.setColor(COLOR_BLACK);
						g.drawString(s, (screenWidth - smallFont.stringWidth(s)) / 2 - 1, 170, anchorTopLeft);
						g.drawString(s, (screenWidth - smallFont.stringWidth(s)) / 2 + 1, 170, anchorTopLeft);
						g.drawString(s, (screenWidth - smallFont.stringWidth(s)) / 2, 169, anchorTopLeft);
						g.drawString(s, (screenWidth - smallFont.stringWidth(s)) / 2, 171, anchorTopLeft);
						g.setColor(COLOR_WHITE);
						g.drawString(s, (screenWidth - smallFont.stringWidth(s)) / 2, 170, anchorTopLeft);
					}
					break;
				}
			// repaint() here keeps requesting paints, so the text keeps scrolling without key
			// presses.
			case 102:
				if (instructionMode == 0 || instructionMode == 2) {
					g.setColor(COLOR_BLACK);
					g.fillRect(0, 0, screenWidth, screenHeight);
					alertPanel.paint(g);
				}
				repaint();
				break;
			case 104:
				// main menu: highlighted entry with a white outline
				drawMenuBackground(g);
				if (mainMenuIndex == 0) {
					cursorX = 57;
					cursorY = 143;
					g.setColor(255, 255, 255);
					g.drawString("\u5f00\u59cb\u6e38\u620f", 61, 184, 0);
					g.drawString("\u5f00\u59cb\u6e38\u620f", 59, 184, 0);
					g.drawString("\u5f00\u59cb\u6e38\u620f", 60, 185, 0);
					g.drawString("\u5f00\u59cb\u6e38\u620f", 60, 183, 0);
					g.setColor(0, 0, 255);
					g.drawString("\u5f00\u59cb\u6e38\u620f", 60, 184, 0);
				} else if (mainMenuIndex == 1) {
					cursorX = 14;
					cursorY = 126;
					g.setColor(255, 255, 255);
					g.drawString("\u5e2e\u52a9\u5173\u4e8e", 6, 165, 0);
					g.drawString("\u5e2e\u52a9\u5173\u4e8e", 4, 165, 0);
					g.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 166, 0);
					g.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 164, 0);
					g.setColor(0, 0, 255);
					g.drawString("\u5e2e\u52a9\u5173\u4e8e", 5, 165, 0);
				} else if (mainMenuIndex == 2) {
					cursorX = 60;
					cursorY = 100;
					g.setColor(255, 255, 255);
					g.drawString("\u6e38\u620f\u8bbe\u7f6e", 61, 135, 0);
					g.drawString("\u6e38\u620f\u8bbe\u7f6e", 59, 135, 0);
					g.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 136, 0);
					g.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 134, 0);
					g.setColor(0, 0, 255);
					g.drawString("\u6e38\u620f\u8bbe\u7f6e", 60, 135, 0);
				} else if (mainMenuIndex == 3) {
					cursorX = 120;
					cursorY = 126;
					g.setColor(255, 255, 255);
					g.drawString("\u9000\u51fa\u6e38\u620f", 111, 165, 0);
					g.drawString("\u9000\u51fa\u6e38\u620f", 109, 165, 0);
					g.drawString("\u9000\u51fa\u6e38\u620f", 110, 166, 0);
					g.drawString("\u9000\u51fa\u6e38\u620f", 110, 164, 0);
					g.setColor(0, 0, 255);
					g.drawString("\u9000\u51fa\u6e38\u620f", 110, 165, 0);
				}
				// frameImages holds one cursor image per entry, drawn at that entry's position.
				g.drawImage(frameImages[mainMenuIndex], cursorX, cursorY, 0);
				break;
			default:
				break;
		}
	}
}
