import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class GameCanvas2 extends GameCanvas implements Runnable, CommandListener, GameListener {
    static final String CODE_SUFFIX = "5";
    /**
     * Both server URLs end in '?' so query parameters can be appended directly. They are not
     * final, so they can be replaced at run time.
     */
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
    /**
     * In lcdui, command type 4 is SCREEN and type 2 is BACK. All commands here use priority 0.
     */
    Command sendCommand = new Command("发送", 4, 0);
    Command nextPageCommand = new Command("下一页", 4, 0);
    Command prevPageCommand = new Command("上一页", 4, 0);
    TextField authorField;
    TextField contentField;
    Command cancelCommand;
    Command menuCommand;
    Command helpCommand;
    byte forumState;
    boolean blocked;
    /**
     * Static and shared by every canvas instance. It holds one of the FETCH_* values, 0 to 3.
     */
    static byte fetchMode;
    static final byte FETCH_NONE = 0;
    static final byte FETCH_INDEX = 1;
    static final byte FETCH_POST = 2;
    static final byte FETCH_READ = 3;
    IconGrid forumMenu;
    int forumSelection = 0;
    IconGrid connectionMenu;
    Scene scene;
    public Random random;
    /**
     * Starts as an empty string rather than null, so length checks work before anything is
     * entered.
     */
    String authorText = new String();
    String contentText = new String();
    boolean sending;
    boolean firstDraw = true;
    TextField inputField;
    /**
     * Type 2 (BACK) lets the platform place this on its usual back key.
     */
    Command backCommand = new Command("返回", 2, 0);
    Command confirmCommand = new Command("确定", 4, 0);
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
    /**
     * These four tables and gridX/gridY each have 8 entries and are meant to be read with the same
     * index. Lengthen them together.
     */
    static final int[] itemCounts = {7, 3, 3, 3, 6, 4, 6, 3};
    static final int[] frameSizes = {12, 14, 12, 13, 12, 16, 13, 13};
    static final int[] frameSpacings = {12, 14, 8, 10, 16, 16, 16, 16};
    /**
     * Holds each of 0 to 7 exactly once, so it can reorder any of the 8-entry tables above without
     * skipping or repeating an entry.
     */
    static final int[] tabOrder = {2, 0, 3, 5, 1, 4, 6, 7};
    /**
     * These four tables each have 7 entries and are meant to be read with the same index.
     */
    static final int[] glyphCodes = {32, 48, 67, 32, 49, 65, 50};
    static final int[] glyphCodesAlt = {58, 42, 61, 91, 76, 97, 123};
    static final int[] charWidths = {13, 15, 14, 14, 17, 16, 15};
    static final int[] charHeights = {13, 15, 14, 19, 19, 16, 15};
    static final int[] gridX = {50, 50, 99, 86, 86, 112, 112, 112};
    static final int[] gridY = {67, 93, 37, 66, 93, 66, 93, 120};
    static final byte[] slotIndexMap = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    static final byte[] validItemTypes = {3, 1, 2, 4, 5, 6, 7};
    /**
     * The four tables split item ids 7 to 34 with no overlap and no gaps: 12 + 7 + 7 + 2 = 28 ids.
     * Adding an id to one table without removing it from another breaks that split.
     */
    byte[] commonItems = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    byte[] uncommonItems = {11, 14, 18, 19, 24, 29, 33};
    byte[] rareItems = {9, 12, 15, 20, 25, 30, 34};
    byte[] epicItems = {21, 31};
    /**
     * Static, so these flags keep their values for as long as the class stays loaded, even if a
     * new canvas is created.
     */
    static byte[] progressFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static byte[] flags = new byte[30];
    static final String[] sceneLabels = {"皇极村", "皇极村外", "炙炎窟",
            "神木林", "雷鸣泽", "雷鸣泽", "玄冰洞",
            "天之极", "天之极", "阴阳村", "残虎洞", "神界",
            "地之极", "暗之极"};
    int sceneIndex;
    /**
     * Each role table has 3 slots, so role indices run from 0 to 2.
     */
    public static int[] roleLevels = new int[3];
    public static int roleCount;
    String[] roleNames = new String[3];
    /**
     * The 10 columns match the 10 entries of charStatNames.
     */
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
    public static boolean dirtyFlag;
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
    /**
     * Colours are packed as 0xRRGGBB, the form lcdui's Graphics.setColor takes. For example
     * 12933414 is 0xC55926 and 7500402 is 0x727272.
     */
    static final int COLOR_RED = 16711680;
    static final int COLOR_BROWN = 12933414;
    static final int COLOR_WHITE = 16777215;
    static final int COLOR_YELLOW = 16776960;
    static final int COLOR_GRAY = 7500402;
    static final int COLOR_BLACK = 0;
    static final int COLOR_DARK_GRAY = 2236962;
    static final int COLOR_BLUE = 255;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    /**
     * 8192 is the single bit 0x2000, well above the largest rotation (270). A rotation plus this
     * flag therefore never collides with another rotation value.
     */
    public static final int FLIP_HORIZONTAL = 8192;
    /**
     * 16384 bytes is 16 KB.
     */
    public static final int bufferSize = 16384;
    private Thread loopThread;
    public static int frameCount;
    static SpriteSheet mainSheet;
    static SpriteSheet menuSheet;
    static SpriteSheet iconSheet;
    static SpriteSheet fontSheet;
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
    Image iconImage;
    Image shadowImage;
    static Image fontImage;
    static Image smallFontImage;
    static Image mapPreview;
    int loadStep;
    byte[] mapData;
    /**
     * One inner entry per role slot, with the same 3 rows as the other role tables.
     */
    static int[][] savedPositions = new int[3][1];
    static int[][] savedScenes = new int[3][1];
    static int[] savedGold = new int[3];
    static int[] savedExp = new int[3];
    public static int[] stepPattern = {2, 1, 3, 0, 1, 3, 1, 1, 0};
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
    public static byte hashSeed = 44;
    Image[] fieldIcons;
    static SaveStore store;
    static Vector actorList = new Vector();
    static Vector effectList = new Vector();
    byte collisionDepth = 2;
    int listStart;
    int listEnd;
    String messageText;
    String[] labelLines;
    int[] labelIds;
    int textX;
    int textY;
    int textWidth;
    int textHeight;
    int lineCount;
    int lineIndex;
    /**
     * A byte counter, so it wraps from 127 to -128 if it is ever incremented past 127.
     */
    static byte cacheCount;
    static byte cacheSize = 20;
    /**
     * Static fields are initialised in the order they are written, so cacheSize must stay above
     * these two arrays. Changing cacheSize later does not resize them; both stay at 20 entries.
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
    /**
     * Starts as a single space rather than null or empty.
     */
    String currentMap = new String(" ");
    int textOffset;
    boolean textDone;
    int pageCount;
    int pageIndex;
    int pageSize;
    int viewX;
    int viewY;
    int cameraX;
    int cameraY;
    byte direction;
    int animFrame;
    int maxSlots = 5;
    /**
     * Instance fields are initialised in the order they are written, so maxSlots must stay above
     * this line. If it were moved below, both queue arrays would be created with length 0.
     */
    int[] queuedRows = new int[maxSlots];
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
    String[] itemNotes;
    Image[] itemIcons;
    public static int difficulty;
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
     * -1 means no slot is active.
     */
    int activeSlot = -1;
    String inputText = "";
    int inputLength;
    /**
     * Maximum length of inputText, in characters.
     */
    static final int INPUT_LIMIT = 30;
    static byte[] skillLevels;
    static byte[] skillData;
    static byte gridCols = 7;
    /**
     * Sized from gridCols when the class loads (7 entries each), so gridCols must stay declared
     * above. Reassigning gridCols afterwards leaves these arrays at their original length.
     */
    static byte[] equipItems = new byte[GameCanvas2.gridCols];
    static byte[] bonusTable = new byte[GameCanvas2.gridCols];
    int equipIndex;
    static byte[] attrTable;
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
    IconGrid aboutPanel;
    IconGrid exitMenu;
    IconGrid roleMenu;
    IconGrid settingsPanel;
    IconGrid bottomOverlay;
    public static final byte PAGE_3 = 3;
    public static final byte PAGE_4 = 4;
    public static final byte PAGE_5 = 5;
    int pageIdx;
    int tabGap;
    static String[] helpLines;
    boolean fromPause = true;
    String helpText;
    private static int frameIndex;
    public int entryIndex;
    private static Vector messageQueue;
    public static Vector chatList;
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
    /**
     * Index into yesNoItems; 0 selects the first entry.
     */
    byte yesNoIndex = 0;
    String[] yesNoItems = {"是", "否"};
    int confirmIndex = 0;
    long pauseStart;
    long pauseTime;
    SoundPlayer audio;
    int volume;
    int track;
    Image forumImage;
    String forumText;
    String[] forumLines;
    int forumPage;
    int forumPageCount;
    int forumLine;
    Image[] animFrames;
    boolean forumLoaded;
    int step = 1;
    int scrollStart;
    int scrollEnd;
    public byte keyHeld = 0;
    Command exitCommand = new Command("退出", 2, 0);
    Command okCommand = new Command("确定", 4, 0);
    String passCode = "goodluck";
    TextField codeField;
    /**
     * A byte, so repeated increments wrap from 127 to -128.
     */
    byte codeTries;
}
