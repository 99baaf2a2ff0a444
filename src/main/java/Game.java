/*
 * Runs a whole handheld game on one full-screen canvas. A thread started by the constructor loops
 * forever: each pass runs one script line, acts on the last key press and updates monsters and
 * projectiles, then repaints and waits until paint has drawn the frame. The byte gameState picks
 * both how handleInput treats a key and what paint draws, from logo, menu and loading bar to play,
 * pause, item panels and message boxes. Maps, actors, effects, script lines and variables sit in
 * shared static arrays, filled by scripts read from pak archives. Progress is one record-store
 * record, written and read in matching field order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implementing Runnable lets the constructor hand this object to its own game thread. run never
 * returns, so that thread keeps looping for as long as the canvas exists and does all game work
 * outside paint.
 */
public class Game extends FullCanvas implements Runnable {

    /**
     * Horizontal scroll distance of the SMS prompt text in state 127. paint adds 10 on every frame
     * and sets it back to 0 once it passes 500, so the text starts again from the right.
     */
    public int scrollX = 0;

    /**
     * While this is false, run forces state 127 on every frame once frameCount passes 200. Only a
     * successful send in state 127 sets it, and initMainMenu clears it again. frameCount is reset
     * by startLoading, initMainMenu, openItemDialog and some showGameDialog codes, so the 200
     * frames count from the latest of those resets.
     */
    public boolean smsSent = false;

    /**
     * Indexed by questIndex. When the quest panel (state 24) opens, the chosen entry is wrapped to
     * 100 px, and drawStatusText centers the lines on the panel.
     */
    public static final String[] questTexts = {
        "打败偷走宝莲灯的妖怪",
        "任务三:打败泥鳅精(小心她的疯狂乱抓哦,最好找机会多用法术吧)"
    };
    /**
     * Labels of the in-game menu bar (state 15), drawn 32 px apart along the bottom.
     * menuCategoryIndex 0 to 3 opens the status panel (16), equipment (17), consumables (20) or
     * the quest text (24), in that order.
     */
    public static String[] menuCategories = {
        "角色",
        "装备",
        "物品",
        "任务"
    };
    /**
     * Chosen by menuIndex - 2 on the main menu and wrapped to screenWidth - 20. The two leading
     * line breaks become two empty lines in wrapText, which push the text down by two line
     * heights. The second entry is empty and wraps to a single blank line.
     */
    public static final String[] storyTexts = {"\n\n故事背景：沉香为救因遗失了宝莲灯而被天庭捉拿的母亲踏上了寻找宝莲灯之路，一天他来到了黑龙山......\n"
        + "按键帮助：\n"
        + "方向键及2、4、6、8键: 四方向行走\n"
        + "左软键：游戏菜单、确定\n"
        + "右软键：系统菜单、取消\n"
        + "Ok和5键：攻击\n"
        + "1、7键选择法术，3、9键选择物品\n"
        + "*键使用法术，#键使用物品\n"
        + "气槽满后，按0键，必杀\n", ""};
    /**
     * The constructor always swaps this six-entry list for the five-entry one. At run time
     * handleInput therefore maps index 0 to a new game, 1 to continue, 2 and 3 to the two
     * storyTexts pages and 4 to quitting. The sound suffix in paint is tied to languageId and
     * never applies once it is 3.
     */
    public static String[] mainMenuItems = {"新的开始", "旧的回忆", "声音：", "游戏帮助", "关于游戏", "退出游戏"};

    /**
     * Drawn in place of the second main-menu entry while hasSave is false. Choosing that entry
     * then does nothing.
     */
    public static String noRecordText = "没有记录";
    /**
     * Path of the map data that loadMapScene reads from currentPak. It is saved and restored with
     * the record. spawnMonsters and loadMapScene compare it with the boss map path to decide which
     * kind-8 and kind-11 images to load or drop.
     */
    public static String mapFile;
    /**
     * Name of the tile atlas image inside the current pak. It pairs with mapFile and is restored
     * from the save before loadMapTiles rebuilds the map.
     */
    public static String currentMapName;

    /**
     * Indexed by equipCursor. Entries 0 to 3 label the four wornItems slots in the same order as
     * equipStatTable column 0, and the fifth labels the backpack row.
     */
    public static final String[] equipSlotNames = {"挂饰", "武器", "衣服", "指环", "帽子"};

    /**
     * The constructor replaces this with a three-entry list. handleInput in state 11 then reads
     * index 0 as resume, 1 as opening the save box and 2 as quitting to the main menu with empty
     * bags.
     */
    public static String[] pauseMenuItems = {"返回游戏", "声音：", "保存游戏", "退出游戏"};
    /**
     * Indexed by soundMode, which must stay 0 or 1 for the lookup to succeed.
     */
    public static final String[] onOffLabels = {"关", "开"};
    public static final String[] levelUpMessages = {"下等级未达到，不可以升级", "可以升级"};

    public static final String[] skillInfoLabels = {"伤害：", "消耗魔法：", "最大等级：", "需要技能点："};

    /**
     * Prefixes for the first two lines of every item dialog. openItemDialog joins each one to a
     * table text with a full-width colon, and then a line break.
     */
    public static final String[] attrLabels = {"属性", "说明"};
    /**
     * Labels for the equipment dialog lines, in the order of equipStatTable columns 1, 2, 3, 4 and
     * 6. That is max hp, attack, defense, energy bonus and level needed.
     */
    public static final String[] statLabels = {"生命", "力量", "防御", "内力提升", "需要等级"};
    /**
     * Entry 0 labels a consumable's hp gain and entry 1 its energy gain in the item dialog. The
     * choice follows column 0 of potionTable.
     */
    public static final String[] resourceLabels = {"血", "内力"};

    /**
     * Parallel arrays filled by loadSprites. spriteNames[i] and spriteFiles[i] come from the i-th
     * name and file pair of spr.sps, and both are sized by the count stored in spr.spr.
     */
    public static String[] spriteNames;
    public static String[] spriteFiles;

    public static final String[][] skillDescriptions = new String[][]{
        new String[]{
            "火柱术", "低级的火法术，但是很实用的。"
        },
        new String[]{
            "水球术", "低级的水法术，水好凉哦！"
        },
        new String[]{
            "霹雳术", "发射微弱的电火花，不过还是有用的。"
        },
        new String[]{
            "风刃术", "发射若干道锋利的风刃。"
        },
        new String[]{
            "风暴术", "狂风卷起了尘土，仿佛要吹走面前的一切。"
        },
        new String[]{
            "爆炎法", "狂暴的火炎，将一切烧个干净。"
        },
        new String[]{
            "雷电术", "漫天的雷电瞬间将凡间变成地狱。"
        },
        new String[]{
            "天降神罚", "神的愤怒通过我的手宣泄了。"
        }
    };

    public static final String[] itemTableHeaders = {"ID", "道具名字", "生命", "力量", "防御", "内力", "佩带部位", "道具描述"};

    /**
     * The row index is the item id. Bag and inventory slots store id + 1. Columns are id, name,
     * worn-slot text and description.
     */
    public static final String[][] itemTable = {
        new String[]{"0", "红绸头巾 ", "帽子", "佩带饰品，效果因人而异，同时也是身份的象征。"},
        new String[]{"1", "银头圈", "帽子", "由难得一见的红宝石串联做成，极其珍贵，一般为王公贵族所有，据说佩带后有神秘效果，能提高自身的能力。"},
        new String[]{"2", "金头圈 ", "帽子", "绿松石为稀世珍宝，百年难寻，串联成串的更是难得一见，有镇魂辟邪的作用，可以激发自己身体内的潜在能量。"},
        new String[]{"3", "铁斧", "武器 ", "普通人家中都有的工具，其锋利程度也就是够劈劈柴罢了。"},
        new String[]{"4", "锋利斧头 ", "武器", "由打铁名家打造，非同寻常，一般被用做武器。"},
        new String[]{"5", "玄铁斧头 ", "武器", "玄铁乃是天外飞石，坠落入地后为人所寻获，百年难寻。铸成铁斧威力惊人，且坚固异常，但自身重量极大，须武功高强的人才能运用自如。"},
        new String[]{"6", "玄古战斧", "武器", "远古黄帝大战蚩尤时的武器，流传千古后后世遗留级少。"},
        new String[]{"7", "劈山斧 ", "武器", "附有神力的法宝，但若不是投缘之人不可使用。"},
        new String[]{"8", "破布袄", "衣服", "穿在身上御寒的衣服，质地十分差。"},
        new String[]{"9", "新棉袄", "衣服", "过年节时才会穿上的好衣服，是孩子们一年的启盼。"},
        new String[]{"10", "华丽披风", "衣服", "非常漂亮的好衣服，说不准还附带法力哦。"},
        new String[]{"11", "麒麟盔甲", "衣服", "防御力极高，据传说还有提升使用人战斗力的效果，是瓦岗军头领翟让曾经使用过的盔甲，后为人所盗，不明去向。"},
        new String[]{"12", "战神盔甲", "衣服", "外表普通，传说为女娲用补天石为伏羲制作的盔甲，穿戴后有许多神秘的效果，历代帝王都在寻找，但始终没有任何线索。"},
        new String[]{"13", "金色戒指 ", "手指", "用上等翡翠所加工成的戒指，佩带后可以增加精力。"},
        new String[]{"14", "蓝宝石戒指 ", "手指", "新疆和田所产上等白玉加工而成，十分名贵，能提高使用者的气血值，使其精力旺盛。"},
        new String[]{"15", "翡翠戒指 ", "手指", "珍贵的玛瑙制作戒指，据说有很多效果，能使人精神振奋，提高攻击力。"}

    };

    /**
     * Rows line up with potionTable. Columns are name, type text and description.
     */
    public static final String[][] consumableTable = new String[][]{
        new String[]{"榛子", "使用物品", "连松鼠都爱吃的坚果，没东西吃时勉强可以果腹。"},
        new String[]{"白萝卜", "使用物品", "萝卜就热茶，大夫满街爬。"},
        new String[]{"红苹果", "使用物品", "色彩鲜艳味道又好的好东西。"},
        new String[]{"东坡肘子", "使用物品", "绝对的美味，芬香四溢，是好味又迅速补充体力的好东西啊。"},
        new String[]{"花露草", "使用物品", "回复体力，使人精神爽，发挥更大的威力。"},
        new String[]{"四叶草", "使用物品", "可以迅速恢复体气，效果更好。"},
        new String[]{"雪莲草", "使用物品", "药中王后，是百年一得的宝药。"},
        new String[]{"红莲草", "使用物品", "非常珍贵的药草,是雪莲中的极品,可以迅速恢复魔力。"}
    };

    /**
     * Scrolled along the bottom bar in state 127, clipped between 30 px margins on both sides.
     */
    public static final String[] smsPromptText = {"请发送短信继续游戏,本次操作收费人民币2元."};
    /**
     * Drawn at the bottom-left and bottom-right corners in state 127. The keys handled there match
     * this order: the left soft key (-6) tries the send, and the right soft key (-7) returns to
     * the main menu.
     */
    public static final String[] confirmLabels = {"操作", "取消"};

    /**
     * Equipment ids that dropLoot may award.
     */
    public static final byte[] lootEquipIds = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Consumable ids that dropLoot may award.
     */
    public static final byte[] lootItemIds = {0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * The target digits for the energy attack. inputDigits holds what has been typed, with -1
     * meaning not typed yet.
     */
    public byte[] attackDigits = new byte[4];
    public byte[] inputDigits = new byte[4];

    /**
     * Index of the next digit to match, 0 to 3. paint echoes that many target digits at the bottom
     * as the ones already matched. When it passes 3, the puzzle moves to its circle stage and the
     * count restarts at 0.
     */
    public byte digitIndex;
    /**
     * Frames counted since digit input opened. The puzzle ends when it reaches 80, and paint draws
     * the timer bar 40 - digitHoldTime / 2 px wide, so the bar empties as time runs out.
     */
    public int digitHoldTime;

    public byte sideState = 0;

    /**
     * Columns: worn slot (index into wornItems), max hp, attack, defense, max energy, price, level
     * needed.
     */
    public static final int[][] equipStatTable = {
        new int[]{0, 3, 0, 20, 5, 10, 0},
        new int[]{0, 10, 0, 20, 10, 30, 5},
        new int[]{0, 20, 0, 20, 20, 80, 10},
        new int[]{1, 0, 10, 0, 0, 15, 0},
        new int[]{1, 0, 20, 0, 0, 30, 5},
        new int[]{1, 0, 40, 0, 0, 50, 10},
        new int[]{1, 0, 60, 0, 0, 80, 15},
        new int[]{1, 0, 100, 0, 0, 120, 20},
        new int[]{2, 5, 0, 20, 5, 10, 0},
        new int[]{2, 15, 0, 35, 8, 20, 5},
        new int[]{2, 30, 0, 40, 10, 40, 10},
        new int[]{2, 60, 0, 60, 20, 80, 15},
        new int[]{2, 100, 0, 80, 40, 130, 20},
        new int[]{3, 8, 0, 20, 5, 20, 0},
        new int[]{3, 15, 0, 20, 10, 50, 10},
        new int[]{3, 30, 0, 20, 25, 90, 20}
    };
    /**
     * Columns: type (0 heal, 1 energy), hp gain, unused, unused, energy gain, price.
     */
    public static final int[][] potionTable = {
        new int[]{
            0, 20, 0, 0, 0, 10
        },
        new int[]{
            0, 30, 0, 0, 0, 20
        },
        new int[]{
            0, 60, 0, 0, 0, 30
        },
        new int[]{
            0, 100, 0, 0, 0, 40
        },
        new int[]{
            1, 0, 0, 0, 20, 15
        },
        new int[]{
            1, 0, 0, 0, 30, 20
        },
        new int[]{
            1, 0, 0, 0, 60, 30
        },
        new int[]{
            1, 0, 0, 0, 80, 35
        }
    };
    public static final int[][] skillTable = {
        new int[]{
            0, 30, 6, 2
        },
        new int[]{
            10, 20, 4, 6
        },
        new int[]{
            15, 25, 6, 8
        },
        new int[]{
            20, 30, 5, 10
        },
        new int[]{
            24, 35, 4, 13
        },
        new int[]{
            28, 40, 5, 15
        },
        new int[]{
            30, 45, 5, 20
        },
        new int[]{
            35, 50, 6, 30
        }
    };

    /**
     * The state that state 30 returns to. openItemDialog stores the state active at that call,
     * which is 17 or 20 when it is opened from handleInput. The level message therefore goes back
     * to the panel it came from.
     */
    public static byte dialogReturnState;
    /**
     * Selects both input handling and drawing. Values used here: 1 logo, 2 main menu, 3 scrolling
     * text, 6 play, 9 loading, 11 pause menu, 12 script message, 13 defeat box, 15 menu bar, 16
     * status, 17 equipment, 18 equipment dialog, 20 consumables, 21 consumable dialog, 24 quest
     * text, 30 level message, 32 saving, 33 mission complete, 127 SMS prompt.
     */
    public static byte gameState;
    /**
     * Direction flags. The movement keys set them in pairs during play, handleDiagonalMove reads
     * them every frame, and keyReleased clears them all together.
     */
    public boolean rightHeld;
    public boolean downHeld;
    public boolean upHeld;
    public boolean leftHeld;
    /**
     * Set by startLoading and startDigitPuzzle, and cleared by initLevel, spawnMonsters and
     * endDigitPuzzle. While it is set, keyPressed drops keys unless puzzleActive lets digit entry
     * through.
     */
    public boolean inputLocked;
    public boolean fireHeld;
    public boolean attackHeld;
    public boolean keyHeld;
    /**
     * Both fonts are the same bold medium system font. wrapText, the dialog sizes and every line
     * spacing use bodyFont and its height.
     */
    public static final Font bodyFont
            = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font titleFont
            = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final int bodyFontHeight = bodyFont.getHeight();
    public static final int titleFontHeight = titleFont.getHeight();

    public static boolean initialized = false;
    /**
     * Set by updateDigitPuzzle once the bars reach full height, and cleared by endDigitPuzzle.
     * While it is true, handleInput only records digit keys and skips all per-state handling.
     */
    public boolean puzzleActive = false;

    private Thread gameThread;
    /**
     * Target milliseconds per frame: 20 while the logo shows, 60 from the main menu on. run sleeps
     * only for the time left after a frame's work and paint.
     */
    public static long frameDelay;
    /**
     * The pak that scripts, map data and atlas images are read from. loadMap, initLevel and
     * openGameMenu each replace it with a newly opened archive, and initMainMenu sets it to null
     * once the menu images are read.
     */
    public static PakArchive currentPak;
    /**
     * Shared pak opened by initLevel. loadScriptFile and loadStringPairs fall back to it.
     * resetGame drops it, so initLevel must run again before any script or string table loads.
     */
    public static PakArchive commonPak;
    /**
     * Pak for the menu panels and icons. Each panel opening creates a new archive, reads its
     * images and then calls releaseData.
     */
    public static PakArchive commPak;
    /**
     * The constructor fixes both sizes at 128. All layout, the camera limits and the loading bar
     * use these fields rather than the canvas's own size.
     */
    public static int screenWidth;
    public static int screenHeight;
    public int tickOffset = 0;
    public int tickCounter = 0;
    /**
     * Shared generator. The code uses both (nextInt() >>> 1) % n and Math.abs(nextInt()) % n to
     * get a value from 0 to n - 1. The plain nextInt() % n in updateDigitPuzzle can also be
     * negative.
     */
    public static Random random = new Random();
    /**
     * Fetched again at the start of every paint from the Graphics passed in.
     */
    public static DirectGraphics directGraphics;
    /**
     * Eight frame-piece images for drawFrameBox. They are loaded from application resources each
     * time a dialog opens and set to null when it closes, to free memory. A failure inside the try
     * block stops the loading and leaves the remaining entries null.
     */
    public static Image[] dialogFrames;
    public static Image hitImage;
    public static String mapFileName;
    public static Image logoImage;
    public static Image[] bgImages;
    public static Image[] menuButtons;
    public static Image boltImage;
    public static Image boxImage;
    public static Image boxIndexImage;
    public static Image armImage;
    public static Image equipImage;
    public static Image[] panelImages;
    public static Image[] hudImages;
    /**
     * Index into onOffLabels. It is appended to menu text only when languageId is not 3.
     */
    public static byte soundMode = 1;
    public static int timerLimit = 400;
    public byte spriteSet = 0;
    /**
     * Indexed [col][row]. A tile index of 0 or less is not walkable. A negative attribute also
     * blocks.
     */
    public byte[][] tileIndices;
    /**
     * Second layer with the same [col][row] shape. Values 1 to tileDrawCount - 1 draw an atlas
     * tile over tileIndices, values above tileDrawCount spawn monsters, and a negative value
     * blocks movement in isWalkable.
     */
    public byte[][] tileAttributes;
    /**
     * Raw bytes of spr.spr. They are kept after loadSprites has read the entry count from the
     * first two bytes.
     */
    public static byte[] sprFileData;
    public static byte spriteRecordSize = 28;
    public Image mapImage;
    /**
     * The controlled actor. loadMapScene puts it in actors[0] on every scene and creates one only
     * when it is null. resetGame(true) drops it, and loadRoleRecord replaces it with a new object
     * holding the saved stats.
     */
    public static Actor player;
    /**
     * Number of used actor slots. Spawning appends and clearing resets the count, so every slot
     * below it is non-null during play. The update, draw and collision loops dereference all of
     * them.
     */
    public static int actorCount;
    /**
     * High-water mark of effect slots. Finished effects leave null holes below it, so every loop
     * over effects checks for null.
     */
    public static int effectCount;
    /**
     * During a scene, slot 0 is the player. canMove and monsterAttack depend on this.
     */
    public static Actor[] actors = new Actor[200];
    public static Projectile[] effects = new Projectile[200];
    public byte tileScale = 2;
    /**
     * Camera offset added to map pixel positions when drawing. moveCamera keeps x between
     * screenWidth - mapCols * tileWidth and 0, and y between screenHeight - mapRows * tileHeight
     * and 0.
     */
    public int mapOffsetX;
    public int mapOffsetY;
    public int mapCols;
    public int mapRows;
    public int tileWidth;
    public int tileHeight;
    /**
     * Set only by loadMapTiles. loadMapScene leaves the previous values in place.
     */
    public int visibleCols;
    public int visibleRows;
    public static byte scrollSpeed = 20;
    /**
     * Set to -1 before each player move. canMove sets it to the side field of a touched actor, or
     * to the mover's own side when a non-player actor touches the player.
     */
    public int lastHitId;
    public int hitDirection;
    /**
     * Results of the latest canMove call. blockedFlag means a sample point fell on a blocked tile.
     * pushedFlag means a non-player actor touched the player, which makes updateMonsterAi play
     * action 1.
     */
    public boolean blockedFlag;
    public boolean pushedFlag;
    public int byteCursor;
    /**
     * Tile key under the player's hit box at the last move attempt. A trigger tile fires only when
     * the key changes, so standing on a trigger does not restart its script every frame.
     */
    public int lastTileKey;
    public String tileMapName;
    /**
     * Last id handed out by spawnActor or spawnStaticActor. loadMapScene resets it, so ids restart
     * at 1 in every scene.
     */
    public int actorIdCounter;
    public int hitBoxOffsetX = 6;
    /**
     * Cleared by startLoading and set again by spawnMonsters when loading ends.
     */
    public boolean canShowTitle = true;
    /**
     * Raised once per loop pass in run. Menus, dialogs and loading reset it. It drives blinking,
     * the monster AI timing, kind 11's 400-frame cycle, the two-step save and the SMS check.
     */
    public static int frameCount;
    /**
     * Shared by the main menu and the pause menu. Opening either one sets it back to 0.
     */
    public int menuIndex = 0;
    /**
     * Wrapped lines shown by state 3, the item dialogs and the quest panel. Whatever opens one of
     * them replaces the lines.
     */
    public static String[] textLines;
    public static final int dialogHeight = bodyFontHeight * 5 + 26;
    /**
     * Size of the dialog box now shown, set by whatever opens it. paint centers the box at (screen
     * size - box size) / 2, which is negative when the box is wider than the screen.
     */
    public static int dialogWidth;
    public static int dialogTextHeight;
    /**
     * Progress of the loading bar drawn in state 9. execScriptLine advances eventIndex per line,
     * and loadScriptFile sets eventCount to the script's line count.
     */
    public int eventIndex;
    public int eventCount;
    public boolean titleScreenFlag;
    /**
     * keyPressed is called by the system, apart from the game thread, and only records the key.
     * handleInput acts on it once on the game thread and then clears keyPending.
     */
    public boolean keyPending;
    public int lastKey;
    public static Graphics graphics;
    /**
     * The constructor always ends with 3. That value picks the menu lists without a sound entry
     * and turns off the sound suffix in paint and drawMenuBox.
     */
    public static int languageId;
    public static final byte[] actionIds = new byte[]{1, 6, 2, 5, 20, 22, 21};
    public static final byte[] actionFlags = new byte[]{-1, -2, -3, -4, -5, -6, -7};

    /**
     * Positions of the seven equipment-screen cells: four worn slots, then three backpack cells.
     */
    public int[] equipCellX = {50, 22, 50, 78, 22, 50, 78};
    public int[] equipCellY = {10, 38, 66, 38, 97, 97, 97};
    /**
     * Position of the slot-name text inside the equipment panel, drawn within a 50 by 30 px clip.
     */
    public int menuTextX = 72;
    public int menuTextY = 55;

    public static final byte[][] tileGroups = {
        {0, 1, 2, 5, 6, 7, 10, 13, 14},
        {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}
    };

    public static final byte[] dirTable = new byte[]{0, 1, 2, 3, 4, 5, 6, 7};

    /**
     * Every bag array stores item id + 1, with 0 meaning empty. backpackItems and itemPage are
     * visible windows into inventory and itemBag.
     */
    public static byte[] wornItems;
    public static byte[] backpackItems;
    public static byte[] inventory;
    public static byte[] itemPage;
    public static byte[] itemBag;
    public static byte[] skillLevels;
    public static byte[] reservedSlots;
    public static int cursorX;
    /**
     * Values 0 to 3 select a worn slot in the equipment panel, and 4 selects the backpack row.
     */
    public static int equipCursor;
    /**
     * Absolute index into inventory, from 0 to 35. backpackCursor - backpackScroll is the visible
     * cell, from 0 to 2.
     */
    public static int backpackCursor;
    public static int backpackScroll;
    /**
     * First visible row of itemBag, with three slots per row. itemScroll * 3 is the slot loaded
     * into itemPage[0].
     */
    public static int itemScroll;
    /**
     * Absolute index into itemBag, from 0 to 35. itemCursor - itemScroll * 3 is its cell in
     * itemPage.
     */
    public static int itemCursor;
    /**
     * 0 selects the dialog's first option and 1 its second, which confirmUse treats as cancel. The
     * left and right keys set it, and each dialog opening resets it to 0.
     */
    public static int actionChoice;
    public static int skillEquipCursor;
    public static int skillRowOffset;
    public static int skillCursorY;
    public static int skillRowScroll;

    public boolean firstLaunch = true;
    /**
     * Vertical scroll of text in state 3 and in the item dialogs. The help screen and
     * openItemDialog reset it to 0.
     */
    public int scrollOffset = 0;
    /**
     * Step added every other frame in dialogs, so dialog text rises 4 px per two frames.
     */
    public int scrollStep = -4;
    // set once a frame has been painted so the game loop may continue
    public static int frameReady = 0;
    /**
     * The loop body in run does work only while this is true.
     */
    public boolean running = true;
    /**
     * Set by checkRecordStore. It makes the continue entry of the main menu work and chooses its
     * label.
     */
    public boolean hasSave = false;
    public int tileDrawCount;
    public int mapCounter;
    public int savedMapState;
    public int transitionTimer;
    /**
     * 3 runs a script one line per frame, 4 pauses it for a message, and 5 means idle.
     */
    public static int scriptMode;
    /**
     * Slots from scriptLength on are null after clearScript.
     */
    private static String[] scriptLines = new String[100];
    private static int scriptLength;
    /**
     * Index of the next line to run. jumpToLabel and a false ';' condition move it directly.
     */
    private static int scriptPos;
    /**
     * Script variables as name and value pairs, stored in SkillEntry objects. The save record
     * writes this table first.
     */
    private static SkillEntry[] varTable = new SkillEntry[50];
    /**
     * Always equal to varCount, because addVariable raises both and clearVariables sets both to 0.
     */
    private static int varAddCursor;
    private static int varCount;
    /**
     * Kept across menu openings, so the bar reopens on the category last used.
     */
    public static int menuCategoryIndex;

    private boolean digitPuzzleDone = false;

    /**
     * Parallel trigger tables from the map data. tileIds[i] is a tile key, and tileNames[i] is the
     * script file that moveActor loads when the player steps onto that tile.
     */
    public String[] tileNames;
    public int[] tileIds;
    public static byte unusedByte = 0;
    /**
     * Saved and restored with the record. playerClass is the first Actor constructor argument when
     * loadMapScene builds a new player.
     */
    public static int playerClass;
    public static byte difficulty = 0;
    public static int spareCounter = 0;

    /**
     * True from startDigitPuzzle until endDigitPuzzle. While it is true, run skips movement and
     * monster updates, and paint flashes the screen and draws the bars.
     */
    public boolean isDigitPuzzle = false;
    /**
     * 0 waits for digits, 1 grows the circle, 2 to 19 spawn waves of effects, and 20 ends the
     * attack.
     */
    public int puzzleStage = 0;
    public Image[] puzzleImages;
    /**
     * Images by actor kind, two per kind. initLevel loads only [0][0]. loadMap, loadMapScene and
     * spawnMonsters load or drop slots 8, 11 and 17 as maps change, and resetGame drops the whole
     * table.
     */
    public static Image[][] actorImages;
    /**
     * Height of the black bars in the digit puzzle. It grows by letterboxStep each frame up to 30
     * px.
     */
    public int letterboxHeight;
    public int letterboxStep = 5;
    /**
     * Used as the width and height passed to drawArc in puzzle stage 1, so it is the circle's
     * diameter. It grows by circleStep each frame.
     */
    public int circleRadius;
    public int circleStep = 20;
    public boolean useMenuSound = true;
    public int moveStepX = 5;
    public int moveStepY = 1;
    public int lockedTile = 0;

    public int sceneTick;

    public static final String[] monsterNames = {"沉香", "孙悟空", "泥鳅精", "黑熊精", "人鱼天师", "神秘人物", "巴姆"};
    /**
     * Lines of the current script message, wrapped to screenWidth - 20 and drawn centered in state
     * 12.
     */
    public String[] pagedText;
    public boolean dialogHidesHud;
    /**
     * Set by script command 'D' and cleared by startLoading. spawnMonsters places tile-attribute
     * monsters only when it is true.
     */
    public boolean spawnEnabled;
    public boolean mapLoaded;
    /**
     * Index into questTexts. Script command 'F' sets it, and it is saved and restored with the
     * record.
     */
    public int questIndex = 0;
    /**
     * Tile coordinates read from the save. spawnMonsters passes them to centerCamera when
     * pendingMapChange is set.
     */
    public int startTileX;
    public int startTileY;
    public boolean pendingMapChange;
    public String pendingMapName = "";
    /**
     * Pak path of the current map, set by loadMap. It is saved with the record, and openGameMenu
     * reopens it to get the atlas image back.
     */
    public String saveMapName = "";
    /**
     * Name of the script last loaded by command '1'. The save stores it so loadRoleRecord can
     * resume that script.
     */
    public String currentScriptName = "";

    /**
     * Timestamp taken at the start of each loop pass. frameDuration is how long the pass took,
     * including the wait for paint.
     */
    public long frameStartTime;
    public long frameDuration;
    public long lastSaveTime = 0L;
    public long lastLoadTime = 0L;

    /**
     * Created in the constructor and created again before every send attempt in state 127. It is
     * set to null after a failed send.
     */
    public SmsSender smsSender;

    // true once the SMS has been sent successfully
    public boolean smsOk = false;
    // true while an SMS is being sent
    public boolean smsPending = false;

    public Game() {
        // screenHeight is static and is tested here before this constructor assigns it. The
        // assignments after these branches set both sizes to 128, whichever branch ran.
        screenWidth = 128;
        smsSender = SmsSender.create();

        if (screenHeight == 182) {
            languageId = 1;
            screenHeight = 204;
        } else if (screenHeight == 144) {
            languageId = 0;
            screenHeight = 208;
        } else if (screenHeight == 220) {
            languageId = 2;
            screenHeight = 220;
        }
        // Whatever size was detected above, the screen is treated as 128x128, and languageId 3
        // picks the menu lists without a sound entry.
        screenHeight = screenWidth;
        languageId = 3;
        if (languageId == 3) {
            mainMenuItems = new String[]{"新的开始", "旧的回忆", "游戏帮助", "关于游戏", "退出游戏"};
            pauseMenuItems = new String[]{"返回游戏", "保存游戏", "退出游戏"};
        }
        // wornItems, inventory, itemBag and reservedSlots are allocated here. backpackItems,
        // itemPage and skillLevels are first allocated by initLevel.
        wornItems = new byte[4];
        inventory = new byte[36];
        itemBag = new byte[36];
        reservedSlots = new byte[12];
        // loadImage returns null when the resource is missing, and paint then skips drawing the
        // logo.
        logoImage = loadImage("/logo.png");
        gameState = 1;
        // actors and effects are static, so slots from an earlier instance are cleared here.
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < effects.length; i++) {
            effects[i] = null;
        }
        // 20 ms per frame while the logo shows. run raises it to 60 when the main menu starts.
        frameDelay = 20L;

        // The thread starts last, after every field it reads has been set.
        gameThread = new Thread(this);
        gameThread.start();
    }

    protected void showNotify() {
        if (gameState >= 2) {
        }
        frameReady = 1;
    }

    /**
     * Clears held movement flags so the player does not keep walking after the canvas comes back.
     */
    protected void hideNotify() {
        if (gameState >= 2) {
        }
        frameReady = 1;
        // keyReleased ignores its argument and clears every held flag, so passing lastKey just
        // reuses that reset.
        keyReleased(lastKey);
    }

    public void loadSprites() {
        // Reads from currentPak, which initLevel has just opened on "/m.pak".
        sprFileData = currentPak.readBytes("/spr.spr");
        // The first two bytes are a big-endian count with the low byte unsigned. Example: 0x01,
        // 0x2C gives 300 sprite entries.
        int count = (sprFileData[0] << 8 | (sprFileData[1] & 0xFF));
        spriteNames = new String[count];
        spriteFiles = new String[count];
        // Fills exactly count pairs. Both arrays are sized to the count stored in spr.spr.
        loadStringPairs("/spr.sps", count, spriteNames, spriteFiles);
    }

    /**
     * The text is a '|'-separated list of alternating name and file fields. Example:
     * "hero|h.png|tree|t.png|" fills names[0]="hero" and files[0]="h.png". A field with no '|'
     * after it is ignored, so the text must end with '|'. count is the number of pairs, not
     * fields.
     */
    private void loadStringPairs(String path, int count, String[] names, String[] files) {
        String text = null;
        if (currentPak != null) {
            text = currentPak.readText(path);
        }
        // The current pak's text is used when it has one. Otherwise commonPak must provide the
        // file, or the loop below dereferences null.
        if (text == null) {
            text = commonPak.readText(path);
        }
        int pairIndex = 0;
        int start = 0;
        // Each '|' ends one field. pairIndex counts fields, so even fields are names and odd
        // fields are files. A text holding more than count pairs indexes past the arrays and
        // throws.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') {
                if (pairIndex % 2 == 0) {
                    names[pairIndex / 2] = new String(text.substring(start, i));
                } else {
                    files[pairIndex / 2] = new String(text.substring(start, i));
                }
                pairIndex++;
                start = i + 1;
            }
        }

    }

    /**
     * Any failure, including a missing resource, returns null instead of throwing. Code that draws
     * the result must handle null.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    public void initMainMenu() {
        // Clearing smsSent together with frameCount restarts the 200-frame count after which run
        // forces the SMS prompt.
        smsSent = false;
        frameCount = 0;
        logoImage = null;

        // The menu pak supplies one background and the two arrow images that paint draws in state
        // 2.
        currentPak = new PakArchive("/ma.pak");
        bgImages = new Image[1];
        for (int i = 0; i < bgImages.length; i++) {
            bgImages[i] = currentPak.readImage("/m" + i + ".png");
        }

        menuButtons = new Image[2];
        menuButtons[0] = currentPak.readImage("/menu0.png");
        menuButtons[1] = currentPak.readImage("/menu1.png");
        // Sets hasSave, which decides whether the continue entry works and what it shows.
        checkRecordStore();
        mapCounter = 0;
        savedMapState = screenHeight;
        transitionTimer = -10;
        menuIndex = 0;
        // The menu pak is needed only while loading. Dropping the reference lets it be collected.
        currentPak = null;
        // State 2 is the main menu. frameDelay is already 60, set by the logo step that called
        // this.
        gameState = 2;
    }

    /**
     * Opening with create set to true makes the store if it is missing. A save counts as present
     * when it holds any record.
     */
    public void checkRecordStore() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ROLE", true);
            if (recordStore.getNumRecords() > 0) {
                hasSave = true;
                System.out.println("haveRecord");
            } else {
                hasSave = false;
                System.out.println("NORecord");
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Case-insensitive linear search over the first varCount entries. It returns the first
     * matching slot, or -1. Example: with a variable stored as "Gold" in slot 2, "gold" returns 2.
     */
    public final int findVarIndex(String name) {
        for (int i = 0; i < varCount; i++) {
            if (varTable[i].name.toLowerCase().toString().compareTo(name.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Operators are single characters: "!" means not-equal on its own, "]" means >= and "[" means
     * <=. The first operator in list order that appears anywhere in the text is used. So "a!=3"
     * splits at "=" and leaves "a!" as the left side. Text with no operator is false.
     */
    public final boolean evalCondition(String expr) {
        String[] ops = new String[]{"<", "=", ">", "!", "]", "["};
        int opIndex = 0;
        int opPos = -1;
        // Worked example: in "hp<10" with hp 5, '<' is found at 2, so opIndex is 0. The left side
        // resolves to 5, the right side is not a variable and parses as 10, and 5 < 10 gives true.
        for (int i = 0; i < ops.length; i++) {
            opPos = expr.indexOf(ops[i]);
            if (opPos >= 0) {
                opIndex = i;
                break;
            }
        }
        if (opPos == -1) {
            return false;
        }
        // The left side is looked up only as a variable. An unknown name gives -1 and is not
        // parsed as a number. The right side falls back to a literal.
        int leftValue = resolveVarValue(expr.substring(0, opPos));
        String rightText = expr.substring(opPos + 1, expr.length());
        int rightValue = resolveVarValue(rightText);
        // The right side is looked up a second time here. Only a result of -1, which includes a
        // variable holding -1, makes the code parse the text as a number.
        if (resolveVarValue(rightText) == -1) {
            rightValue = parseIntValue(rightText);
        }
        // "]" means >= and "[" means <=
        switch (opIndex) {
            case 0:
                return leftValue < rightValue;
            case 1:
                return leftValue == rightValue;
            case 2:
                return leftValue > rightValue;
            case 3:
                return leftValue != rightValue;
            case 4:
                return leftValue >= rightValue;
            case 5:
                return leftValue <= rightValue;
        }
        return true;
    }

    /**
     * Handles at most one connective, and "&&" is searched before "||". The character just before
     * the operator is dropped, so a space is expected there, as in "a<3 && b=1". Each side goes to
     * evalCondition, so parentheses and negation are not supported.
     */
    public final boolean evalLogicExpr(String expr) {
        String[] ops = new String[]{"&&", "||"};
        int opPos = -1;
        int opIndex = -1;
        for (int i = 0; i < ops.length; i++) {
            opPos = expr.indexOf(ops[i]);
            if (opPos >= 0) {
                opIndex = i;
                break;
            }
        }
        if (opIndex >= 0) {
            // Example: in "a<3 && b=1" the operator is at 4, so the left side is characters 0 to
            // 2, "a<3", and the right side starts at 6 and trims to "b=1". An operator at the very
            // start of the text gives substring(0, -1), which throws.
            String left = expr.substring(0, opPos - 1).trim();
            String right = expr.substring(opPos + 2, expr.length()).trim();
            if (opIndex == 0) {
                return evalCondition(left) && evalCondition(right);
            }
            return evalCondition(left) || evalCondition(right);
        }
        return evalCondition(expr);
    }

    /**
     * Unknown names, "d_l" included, give 7. States 5 to 8 are the diagonal movement states that
     * handleDiagonalMove and updateMonsterAi also use.
     */
    public int dirCodeFromName(String name) {
        int code = 7;
        if (name.compareTo("u_l") == 0) {
            code = 5;
        } else if (name.compareTo("u_r") == 0) {
            code = 6;
        } else if (name.compareTo("d_l") == 0) {
            code = 7;
        } else if (name.compareTo("d_r") == 0) {
            code = 8;
        }
        return code;
    }

    /**
     * Same case-insensitive search as findVarIndex, returning the stored value instead. -1 stands
     * for both an unknown name and a variable holding -1.
     */
    public final int resolveVarValue(String name) {
        for (int i = 0; i < varCount; i++) {
            if (varTable[i].name.toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return varTable[i].value;
            }
        }
        return -1;
    }

    /**
     * Integer.valueOf does not trim. Spaces, an empty string or a variable name throw
     * NumberFormatException, and none of the callers in this class catch it.
     */
    public static int parseIntValue(String text) {
        return Integer.valueOf(text).intValue();
    }

    /**
     * Drops the command character, trims, and appends a trailing ',' so the last argument is
     * terminated like the others. Example: "4 3,u_l,5" with index 2 gives "u_l". An empty argument
     * list returns null, and every caller dereferences the result, so commands must carry all
     * their arguments.
     */
    public final String getArgSegment(String s, int index) {
        String body = new String(s.substring(1, s.length()).trim());
        if (body.length() <= 0) {
            return null;
        }
        return getTokenAt(body + ",", index, ",");
    }

    /**
     * Segments after a comma are not trimmed. In "C hello, true" the second argument is " true",
     * so it reads as false. Only the first argument loses its leading space, through the trim in
     * getArgSegment.
     */
    public final boolean getBoolArg(String s, int index) {
        if (getArgSegment(s, index).toLowerCase().compareTo("true") == 0) {
            return true;
        }
        return false;
    }

    /**
     * A variable name takes priority over a literal. The literal is parsed from the untrimmed
     * segment, so spaces around a numeric argument throw NumberFormatException.
     */
    public final int getIntArg(String s, int index) {
        String token = getArgSegment(s, index).trim();
        if (findVarIndex(token) >= 0) {
            return resolveVarValue(token);
        }
        return parseIntValue(getArgSegment(s, index));
    }

    /**
     * Example: "x,y," with index 2 gives start 2 and end 3, so "y". With a trailing delimiter, the
     * index just past it gives an empty string. Any higher index makes start -1, and substring
     * throws.
     */
    public static String getTokenAt(String s, int index, String delim) {
        int start = indexOfNthDelimiter(s, index, delim);
        int end = findTokenEnd(s, index, delim);
        return new String(s.substring(start, end));
    }

    /**
     * Returns where the index-th token starts: 0 for index 1, otherwise the position just past the
     * (index-1)-th delimiter. It returns -1 when there are too few delimiters. Example: "a,bb,c,"
     * with index 3 gives 5.
     */
    public static int indexOfNthDelimiter(String s, int index, String delim) {
        if (index == 1) {
            return 0;
        }
        int pos = 0;
        int count = 1;
        do {
            int found = s.indexOf(delim, pos);
            if (found == -1) {
                return -1;
            }
            count++;
            pos = found + delim.length();
        } while (count != index);
        return pos;
    }

    /**
     * Returns the position of the index-th delimiter, or the string length when there are fewer.
     * Example: "a,bb,c," with index 2 gives 4, so getTokenAt returns "bb".
     */
    public static int findTokenEnd(String s, int index, String delim) {
        int count = 0;
        int pos = 0;
        while (true) {
            int found = s.indexOf(delim, pos);
            if (found == -1) {
                return s.length();
            }
            if (++count == index) {
                return found;
            }
            pos = found + delim.length();
        }
    }

    /**
     * Runs at most one script line per frame, and only while scriptMode is 3. When the last line
     * has run, the script is cleared and scriptMode becomes 5, which moveActor treats as idle and
     * free to start a tile script.
     */
    public final void runScript() {
        if (scriptMode != 3) {
            return;
        }
        if (scriptPos < scriptLength) {
            // A line starting with '1' loads another script, and that load resets scriptPos to 0
            // through clearScript. Advancing here would skip the first line of the new script, so
            // only the other commands move the position on.
            if (scriptLines[scriptPos].charAt(0) == '1') {
                execScriptLine(scriptLines[scriptPos]);
            } else {
                execScriptLine(scriptLines[scriptPos]);
                scriptPos++;
            }
            return;
        }
        // Reached on the frame after the last line ran, so a finished script spends one more frame
        // in mode 3 before it becomes idle.
        clearScript();
        scriptMode = 5;
    }

    // each script line starts with a one-character command code
    public final void execScriptLine(String line) {
        // Label lines such as "boss:" are only jump targets for jumpToLabel and do nothing when
        // reached.
        if (line.charAt(line.length() - 1) == ':') {
            return;
        }
        // The command is the first character of the line. Its arguments follow as a comma list
        // that getArgSegment reads with 1-based indexes.
        switch (line.charAt(0)) {
            case '0':
                // Opens the named pak as currentPak and switches to the loading state. The rest of
                // the script keeps running there, one line per frame.
                loadMap(getArgSegment(line, 1));
                break;
            case '1':
                // Replaces the running script. The name is kept in currentScriptName so a save can
                // reopen the same script later.
                currentScriptName = getArgSegment(line, 1);
                loadScriptFile(currentPak, currentScriptName);
                break;
            case '2':
                // startLoading locks input, shows the loading bar and restarts eventIndex at 0.
                startLoading(getArgSegment(line, 1));
                break;
            case '3':
                // The first argument is the map data path and the second is the atlas image name,
                // both read from currentPak.
                loadMapScene(getArgSegment(line, 1), getArgSegment(line, 2));
                break;
            case '4':
                // Arguments: kind, facing name, tile column, tile row, talk script and caption.
                // The numeric ones may be variable names, since getIntArg looks those up first.
                spawnActor(getIntArg(line, 1), dirCodeFromName(getArgSegment(line, 2).toLowerCase()), getIntArg(line, 3), getIntArg(line, 4), getArgSegment(line, 5), getArgSegment(line, 6));
                break;
            case '5':
                // Sets the player's facing from a direction name, using the mapping in
                // dirCodeFromName.
                player.setState(dirCodeFromName(getArgSegment(line, 1).toLowerCase()));
                break;
            case '6':
                // Finds the actor by its side value. An unknown or negative id gives null here.
                findActorById(getIntArg(line, 1)).state = ((byte) dirCodeFromName(getArgSegment(line, 2).toLowerCase()));
                break;
            case '8':
                // Rebuilds the camera and the player's position for a start tile, given as column
                // then row.
                centerCamera(getIntArg(line, 1), getIntArg(line, 2));
                break;
            // Assignment has the form ":name=value" or ":name=a OP b". The target must already
            // exist through a '?' command, because findVarIndex returns -1 for an unknown name.
            // Example: ":hp=hp*2" with hp 15 stores 30.
            case ':':
                String[] ops = new String[]{"+", "-", "*", "/", "%"};
                line = line.substring(1, line.length());
                // The variable name is the text before '='. Example: ":hp=hp*2" becomes "hp=hp*2",
                // the name is "hp" and eqPos is 2. '*' is found at 5, so the operands are "hp" and
                // "2".
                int varIndex = findVarIndex(getTokenAt(line, 1, "=").trim());
                int eqPos = line.indexOf('=');
                int opPos = 0;
                int opIndex = -1;
                // The operator is the first of + - * / % found anywhere after the ':', checked in
                // that order rather than leftmost first. A literal written with a leading minus
                // sign is therefore read as a subtraction with an empty left operand.
                for (int i = 0; i < ops.length; i++) {
                    opPos = line.indexOf(ops[i]);
                    if (opPos >= 0) {
                        opIndex = i;
                        break;
                    }
                }
                if (opIndex >= 0) {
                    // Each operand is a variable name or an integer literal. A variable whose
                    // value is -1 cannot be told apart from a missing one, so its name is then
                    // handed to parseIntValue.
                    String leftText = line.substring(eqPos + 1, opPos).trim();
                    String rightText = line.substring(opPos + 1, line.length()).trim();
                    int leftValue = resolveVarValue(leftText);
                    if (leftValue == -1) {
                        leftValue = parseIntValue(leftText);
                    }
                    int rightValue = resolveVarValue(rightText);
                    if (rightValue == -1) {
                        rightValue = parseIntValue(rightText);
                    }
                    int result = 0;
                    switch (opIndex) {
                        case 0:
                            result = leftValue + rightValue;
                            break;
                        case 1:
                            result = leftValue - rightValue;
                            break;
                        case 2:
                            result = leftValue * rightValue;
                            break;
                        case 3:
                            // Division or modulo by zero prints a message and stores 0, not the
                            // previous value.
                            if (rightValue != 0) {
                                result = leftValue / rightValue;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                        case 4:
                            if (rightValue != 0) {
                                result = leftValue % rightValue;
                                break;
                            }
                            System.out.println("cmd error!");
                            break;
                    }
                    varTable[varIndex].value = result;
                } else {
                    // Plain copy: ":x=y" copies y's value when y is a variable. Otherwise the text
                    // must be an integer literal.
                    String valueText = line.substring(eqPos + 1, line.length()).trim();
                    if (findVarIndex(valueText) >= 0) {
                        varTable[varIndex].value = resolveVarValue(valueText);
                    } else {
                        varTable[varIndex].value = parseIntValue(valueText);
                    }
                }
                break;
            // When the condition is false, the lines up to the first "<" line are skipped.
            // scriptPos ends on the "<" line and runScript then steps past it, so the block's body
            // never runs. Blocks do not nest, because the first "<" always ends the skip. When the
            // condition is true, the body runs and the "<" line does nothing.
            case ';':
                if (!evalLogicExpr(getArgSegment(line, 1))) {
                    // Starts on the ';' line itself. Each skipped line also advances eventIndex,
                    // so the loading bar stays in step with the script position.
                    for (int i = scriptPos; i < scriptLength && scriptLines[i].compareTo("<") != 0; i++) {
                        scriptPos++;
                        eventIndex++;
                    }
                }
                break;
            case '=':
                jumpToLabel(getArgSegment(line, 1));
                break;
            case '?':
                // Declares a variable with an initial value, which may be another variable's
                // value. Declaring a name again adds a second entry that lookups never reach.
                addVariable(getArgSegment(line, 1), getIntArg(line, 2));
                break;
            case '>':
                // Ends the script at once. clearScript sets scriptLength to 0, so runScript's
                // increment after this call has nothing to advance, and mode 5 makes runScript
                // return on later frames.
                scriptMode = 5;
                clearScript();
                break;
            case '9':
            // Commands that do nothing. '<' serves as the end marker of a ';' block.
            case '<':
            case 'E':
            case 'H':
                break;
            case '@':
                // A static actor placed at pixel coordinates. The last argument is lowercased, and
                // "false" turns off its animation and AI.
                spawnStaticActor(getIntArg(line, 1), dirCodeFromName(getArgSegment(line, 2).toLowerCase()), getIntArg(line, 3), getIntArg(line, 4), getArgSegment(line, 5).toLowerCase());
                break;
            case '7':
                // spawnMonsters ends loading. It spawns tile monsters when enabled, applies any
                // saved position, unlocks input and enters play.
                spawnMonsters();
                break;
            case 'A':
                // The flag means alive: "true" clears killed and "false" sets it. Names are
                // lowercased before the exact comparison, so an actor's name must be lower case to
                // be found.
                findActorByName(getArgSegment(line, 1).toLowerCase()).killed = (!getBoolArg(line, 2));
                break;
            case 'B':
                // Sets the named actor's animTick to an integer or a variable's value.
                findActorByName(getArgSegment(line, 1).toLowerCase()).animTick = getIntArg(line, 2);
                break;
            case 'C':
                // Shows a message in state 12 and pauses the script in mode 4 until any key is
                // pressed.
                showMessage(getArgSegment(line, 1), getBoolArg(line, 2));
                break;
            case 'D':
                // Turns tile-attribute monster spawning on or off for the next spawnMonsters call.
                spawnEnabled = getBoolArg(line, 1);
                break;
            case 'F':
                // Selects the quest text shown from the menu. The value must be an index into
                // questTexts.
                questIndex = getIntArg(line, 1);
                break;
            case 'G':
                // Returns to the main menu. Unlike the pause-menu quit, this does not empty the
                // bags first.
                resetGame(true);
                initMainMenu();
                break;
            default:
                // An unknown command character only prints a line.
                System.out.println("run command");
                break;
        }
        // eventIndex drives the loading bar drawn in state 9. Commands '=', '0' and '1' are not
        // counted because they set their own position: a jump sets it to the label line, and
        // loadMap sets it to 0.
        if ((line.charAt(0) != '=') && (line.charAt(0) != '0') && (line.charAt(0) != '1')) {
            eventIndex += 1;
        }
        // If the next line is '7' (spawnMonsters, which ends loading), the bar jumps to full
        // first. With eventCount 10, eventIndex becomes 9 and the bar is drawn at 120 px.
        if ((scriptPos + 1 <= scriptLength - 1)
                && (scriptLines[(scriptPos + 1)].charAt(0) == '7')) {
            eventIndex = (eventCount - 1);
        }
    }

    public void setScriptMode(byte state) {
        scriptMode = state;
    }

    /**
     * Appends without checking for duplicates. Lookups return the first match, so a repeated name
     * shadows the later entry. The table holds 50 entries, and a 51st addVariable overflows it.
     */
    public void addVariable(String name, int value) {
        SkillEntry entry = new SkillEntry();
        entry.name = name;
        entry.value = value;
        varTable[varAddCursor++] = entry;
        varCount++;
    }

    public void clearVariables() {
        // Both cursors go back to 0, so the next addVariable writes slot 0. initLevel clears the
        // table before running var.s, and loadRoleRecord clears it before adding the saved
        // variables back.
        for (int i = 0; i < varCount; i++) {
            varTable[i] = null;
        }
        varCount = 0;
        varAddCursor = 0;
        varTable = new SkillEntry[50];
    }

    /**
     * Leaves scriptMode as it is. loadScriptFile sets 3 afterwards, and runScript and the '>'
     * command set 5.
     */
    public void clearScript() {
        for (int i = 0; i < scriptLength; i++) {
            scriptLines[i] = null;
        }
        scriptPos = 0;
        scriptLength = 0;
    }

    /**
     * Falls back to commonPak when the current pak lacks the entry, and fails only when there is
     * no commonPak. Returns false without touching the loaded script when the name is null or
     * blank.
     */
    private boolean loadScriptFile(PakArchive pak, String name) {
        if (name != null && name.trim().length() > 0) {
            // A negative hasEntry result means the given pak has no such script.
            if (pak.hasEntry(name) < 0) {
                if (commonPak == null) {
                    return false;
                }
                pak = commonPak;
            }
            // The '\r' appended at the end terminates the last line so it is not lost. Lines are
            // split on '\r' only. A following '\n' is removed by the trim.
            String text = pak.readText(name) + '\r';
            int lineEnd = 0;
            int lineStart = 0;
            clearScript();
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\r') {
                    String line = new String(text.substring(lineStart, i).trim());
                    // lineStart stays on the '\r' rather than after it. The next line therefore
                    // begins with that '\r', and the trim removes it.
                    lineStart = i;
                    // Blank lines are dropped and do not count toward eventCount. scriptLines
                    // holds 100 lines.
                    if (line.trim().length() > 0) {
                        scriptLines[(scriptLength++)] = line;
                    }
                }
            }
            // The script's line count becomes the loading bar's range. eventIndex is not reset
            // here; loadMap and startLoading do that.
            eventCount = scriptLength;
            setScriptMode((byte) 3);
            return true;
        }
        return false;
    }

    /**
     * The match ignores case. An unknown label leaves the position unchanged. runScript steps past
     * the label line afterwards, so execution continues on the line after it.
     */
    public final void jumpToLabel(String label) {
        for (int i = 0; i < scriptLength; i++) {
            if (scriptLines[i].toLowerCase().compareTo(label.toLowerCase() + ":") == 0) {
                scriptPos = i;
                eventIndex = i;
                break;
            }
        }
    }

    /**
     * The game thread does one frame of work, asks for a repaint, and waits until paint sets
     * frameReady. Game state and drawing therefore never run at the same time.
     */
    public final void run() {
        while (true) {
            if (running) {
                frameStartTime = System.currentTimeMillis();
                frameCount += 1;
                // Scripts run in every state, including loading (9). A map's script therefore
                // advances the loading bar line by line until its '7' command calls spawnMonsters.
                runScript();
                // After 200 frames since frameCount was last reset, every frame forces state 127
                // until smsSent is true. initMainMenu clears smsSent.
                if ((frameCount > 200) && (!smsSent)) {
                    gameState = 127;
                }
                // At most one key press is acted on per frame, because keyPressed keeps only the
                // latest.
                handleInput();
                switch (gameState) {
                    case 1:
                        // The logo shows for 20 frames at 20 ms each, then the menu takes over at
                        // 60 ms per frame.
                        if (frameCount > 20) {
                            frameDelay = 60L;
                            initMainMenu();
                        }
                        break;
                    case 6:
                        // While the digit puzzle runs, movement, projectile hits and monster AI
                        // are paused.
                        if (isDigitPuzzle) {
                            break;
                        }
                        handleDiagonalMove();
                        // Relies on every slot below actorCount being non-null.
                        for (int i = 0; i < actorCount; i++) {
                            if ((!actors[i].killed) && (isOnScreen(actors[i]))) {
                                if ((actors[i].kind <= 13) && (actors[i].kind >= 5)) {
                                    for (int j = 0; j < effectCount; j++) {
                                        // Projectile kinds 8 to 12 belong to enemies and hit the
                                        // player. All others hit monsters. This runs inside the
                                        // per-monster loop, so an enemy projectile is tested
                                        // against the player once for each on-screen monster.
                                        if ((effects[j] != null) && ((effects[j].kind < 8) || (effects[j].kind > 12))) {
                                            effects[j].hitTarget(actors[i]);
                                        }
                                        if ((effects[j] != null) && (effects[j].kind >= 8) && (effects[j].kind <= 12)) {
                                            effects[j].hitTarget(player);
                                        }
                                    }
                                }
                                try {
                                    // The AI runs every other frame, but attacks are tested every
                                    // frame. An exception from one actor is logged, and the rest
                                    // of the actors still update.
                                    if ((actors[i].kind >= 5) && (actors[i].kind <= 13) && (frameCount % 2 == 0)) {
                                        updateMonsterAi(actors[i]);
                                    }
                                    monsterAttack(actors[i]);
                                } catch (Exception ex) {
                                    System.out.println("boss");
                                }
                            }
                        }
                        break;
                }
                // repaint only asks for a paint. The loop below blocks until paint has actually
                // run.
                repaint();
                // paint sets frameReady. showNotify and hideNotify also set it so the thread does
                // not wait forever while the canvas is hidden and paint is not called.
                while (frameReady == 0) {
                    Thread.yield();
                }
                frameReady = 0;
                // The thread sleeps only for what is left of frameDelay. A slow frame starts the
                // next one at once.
                frameDuration = (System.currentTimeMillis() - frameStartTime);
                try {
                    if (frameDuration < frameDelay) {
                        Thread.sleep(frameDelay - frameDuration);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Four copies offset by 1 px in shadowColor make an outline around the text.
     */
    public static void drawOutlinedText(String text, int x, int y, int shadowColor, int textColor) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Width is added per character, and the line breaks once the total reaches maxWidth. The
     * character that overflows starts the next line but is not counted in its width. A '\n' forces
     * a break and is dropped.
     */
    public static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        // The '\n' appended at the end flushes the last line. Empty text gives one empty line, and
        // text ending in '\n' gives a trailing empty line.
        String padded = text + '\n';
        for (int i = 0; i < padded.length(); i++) {
            lineWidth += bodyFont.charWidth(padded.charAt(i));
            // Example with 12 px characters and maxWidth 100: the width reaches 108 on the ninth
            // character. The first eight form a line, and the ninth begins the next one with its
            // width counter at 0.
            if (lineWidth >= maxWidth || padded.charAt(i) == '\n') {
                lines.addElement(new String(padded.substring(lineStart, i)));
                lineStart = i;
                if (padded.charAt(i) == '\n') {
                    lineStart += 1;
                }
                lineWidth = 0;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = ((String) lines.elementAt(i));
        }
        return result;
    }

    /**
     * Reads fields in exactly the order saveRoleRecord writes them. Changing one side without the
     * other corrupts every later field. Only record 1 is used.
     */
    public void loadRoleRecord() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ROLE", true);
            if (recordStore.getNumRecords() > 0) {
                // Record ids in a record store start at 1, and saveRoleRecord only ever adds or
                // sets that one record.
                ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream in = new DataInputStream(bais);
                // The current variables are cleared so the saved ones replace them rather than
                // follow them.
                clearVariables();

                int varTotal = in.readInt();
                for (int i = 0; i < varTotal; i++) {
                    addVariable(in.readUTF(), in.readInt());
                }
                saveMapName = in.readUTF();
                currentScriptName = in.readUTF();
                // start.s is loaded first and then replaced by the saved script once the saved map
                // pak is open, because loadScriptFile looks in currentPak first.
                loadScriptFile(commonPak, "/start.s");
                loadMap(saveMapName);
                loadScriptFile(currentPak, currentScriptName);
                mapFile = in.readUTF();
                currentMapName = in.readUTF();
                // loadMap has just cleared mapImage through clearEffects, so the tiles are rebuilt
                // here from the saved map names.
                if (mapImage == null) {
                    loadMapTiles();
                }

                questIndex = in.readInt();
                playerClass = in.readInt();
                difficulty = in.readByte();

                // The saved start tile is applied later: initLevel(true) follows pendingMapChange
                // being set, and spawnMonsters then calls centerCamera.
                startTileX = in.readInt();
                startTileY = in.readInt();
                // A new player object receives the saved stats. Mana is not saved and starts at
                // the Actor default.
                player = new Actor(0, 0);
                player.extraStat = in.readInt();
                player.level = in.readInt();
                player.exp = in.readInt();
                player.hp = in.readInt();
                player.maxHp = in.readInt();
                player.energy = in.readInt();
                player.maxEnergy = in.readInt();
                player.attack = in.readInt();
                player.defense = in.readInt();
                // Saved array lengths must not exceed the current arrays (4, 36, 36). Any
                // exception stops the load part way and is only logged.
                int bagCount = in.readInt();
                for (int i = 0; i < bagCount; i++) {
                    wornItems[i] = in.readByte();
                }
                int backpackCount = in.readInt();
                for (int i = 0; i < backpackCount; i++) {
                    inventory[i] = in.readByte();
                }
                int itemCount = in.readInt();
                for (int i = 0; i < itemCount; i++) {
                    itemBag[i] = in.readByte();
                }
                in.close();
                bais.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Can't load Role RMS");
        }
    }

    /**
     * The layout must match loadRoleRecord field for field. Mana and variable order follow
     * varTable as it stands.
     */
    public void saveRoleRecord() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ROLE", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            // The variable table comes first, so loading can rebuild it before it opens the saved
            // map.
            out.writeInt(varCount);
            for (int i = 0; i < varCount; i++) {
                out.writeUTF(varTable[i].name);
                out.writeInt(varTable[i].value);
            }
            out.writeUTF(saveMapName);
            out.writeUTF(currentScriptName);
            out.writeUTF(mapFile);
            out.writeUTF(currentMapName);
            out.writeInt(questIndex);
            out.writeInt(playerClass);
            out.writeByte(difficulty);
            // The position is stored as whole tiles, so the pixel remainder within a tile is lost.
            out.writeInt(player.offsetX / tileWidth);
            out.writeInt(player.offsetY / tileHeight);
            out.writeInt(player.extraStat);
            out.writeInt(player.level);
            out.writeInt(player.exp);
            out.writeInt(player.hp);
            out.writeInt(player.maxHp);
            out.writeInt(player.energy);
            out.writeInt(player.maxEnergy);
            out.writeInt(player.attack);
            out.writeInt(player.defense);
            // Each array is written with its length first. loadRoleRecord reads the bytes into
            // arrays of the current sizes.
            out.writeInt(wornItems.length);
            for (int i = 0; i < wornItems.length; i++) {
                out.writeByte(wornItems[i]);
            }
            out.writeInt(inventory.length);
            for (int i = 0; i < inventory.length; i++) {
                out.writeByte(inventory[i]);
            }
            out.writeInt(itemBag.length);
            for (int i = 0; i < itemBag.length; i++) {
                out.writeByte(itemBag[i]);
            }
            byte[] data = baos.toByteArray();
            // The first save adds record 1, and later saves overwrite it.
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            baos.close();
            recordStore.closeRecordStore();
        } catch (Exception ex) {
            System.out.println("Can't save Role RMS");
        }
    }

    public void initLevel(boolean loadSave) {
        // startLoading locks input, sets state 9 and resets eventIndex and frameCount before any
        // pak is opened.
        startLoading("");
        // Gives the loading bar a range until a script sets eventCount.
        eventCount = 10;

        // m.pak supplies the hit and bolt images, the three HUD strips and the sprite tables.
        // releaseData is called once they have been read.
        currentPak = new PakArchive("/m.pak");
        try {
            hitImage = currentPak.readImage("/bgj.png");
            boltImage = currentPak.readImage("/mg.png");
        } catch (Exception ex) {
        }
        titleScreenFlag = false;
        textLines = null;
        hudImages = new Image[3];
        hudImages[0] = currentPak.readImage("/babyBack.png");
        hudImages[1] = currentPak.readImage("/babyHp.png");
        hudImages[2] = currentPak.readImage("/babysp.png");
        loadSprites();
        currentPak.releaseData();

        commonPak = new PakArchive("/co.pak");
        try {
            // 18 kinds with two images each. Only kind 0's first image loads here, and the map
            // code fills other slots later.
            actorImages = new Image[18][2];
            actorImages[0][0] = commonPak.readImage("/r.png");
        } catch (Exception ex) {
        }
        // The camera starts at the map's top-left corner.
        mapOffsetY = 0;
        this.mapOffsetX = 0;
        eventIndex = 0;
        // Bags are allocated only on the first launch. Quitting to the menu empties them
        // elsewhere.
        if (firstLaunch) {
            wornItems = new byte[4];
            inventory = new byte[36];
            itemBag = new byte[36];
            reservedSlots = new byte[12];
            backpackItems = new byte[3];
            itemPage = new byte[9];
            skillLevels = new byte[6];
            firstLaunch = false;
        }
        if (!loadSave) {
            clearVariables();
            loadScriptFile(commonPak, "/var.s");
            // var.s is run to the end on the spot to set up the variables, one runScript per line.
            // start.s is then loaded to run frame by frame.
            for (int i = 0; i < scriptLength; i++) {
                runScript();
            }
            loadScriptFile(commonPak, "/start.s");
        } else {
            loadRoleRecord();
        }
        // Input unlocks here while state 9 is still showing. handleInput has no branch for state
        // 9, so keys do nothing until spawnMonsters enters play.
        inputLocked = false;
    }

    /**
     * Only slots below actorCount are cleared, and the count returns to 0.
     */
    public static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        actorCount = 0;
        System.gc();
    }

    /**
     * Opening another pak replaces currentPak. The kind-17 image slot is loaded on "/0.pak" and
     * freed on "/1.pak".
     */
    public void loadMap(String mapName) {
        // The pak path is kept for saving and for openGameMenu, which reopens it.
        this.saveMapName = mapName;
        // The previous map's actors, effects and atlas image are released before the new pak
        // opens.
        clearActors();
        clearEffects();


        currentPak = new PakArchive(mapName);
        if (mapName.equals("/0.pak")) {
            actorImages[17][0] = currentPak.readImage("/doorr.png");
        }
        if (mapName.equals("/1.pak")) {
            actorImages[17][0] = null;
            System.gc();
        }
        // The loading bar shows from 0 while the script keeps running.
        gameState = 9;
        eventIndex = 0;
    }

    /**
     * Map data layout: signed bytes for columns, rows, tile width and tile height (so each is at
     * most 127); then column-by-row pairs of (tile index, attribute) in row-major order; then a
     * name count and that many trigger entries.
     */
    public void loadMapTiles() {
        byteCursor = 0;
        // The atlas image is read first, because tileDrawCount at the end needs its size.
        loadMapImage(currentMapName);
        byte[] data = currentPak.readBytes(mapFile);
        mapCols = data[(byteCursor++)];
        mapRows = data[(byteCursor++)];
        tileWidth = data[(byteCursor++)];
        tileHeight = data[(byteCursor++)];
        // Both layers are indexed [col][row], while the data is stored row by row.
        tileIndices = new byte[mapCols][mapRows];
        tileAttributes = new byte[mapCols][mapRows];
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                tileIndices[col][row] = data[(byteCursor++)];
                tileAttributes[col][row] = data[(byteCursor++)];
            }
        }
        byte tileNameCount = data[(byteCursor++)];
        tileNames = new String[tileNameCount];
        tileIds = new int[tileNameCount];
        for (int i = 0; i < tileNameCount; i++) {
            // Each trigger entry has a 2-byte tile key with a signed high byte, a 1-byte name
            // length, and the name bytes. The key is row * mapCols + col, as computed in
            // moveActor.
            int tileId = data[byteCursor++] << 8 | (data[byteCursor++] & 0xFF);
            byte nameLength = data[(byteCursor++)];
            tileIds[i] = tileId;
            // Decoded with the platform default character encoding.
            tileNames[i] = new String(data, byteCursor, nameLength);
            byteCursor += nameLength;
        }
        tileMapName = currentMapName;
        // One extra column covers the partly visible tile while scrolling, and two when the screen
        // width is not a whole number of tiles. Example: a 128 px screen with 16 px tiles gives 9;
        // with 24 px tiles it gives 5 + 2 = 7.
        if (screenWidth % tileWidth == 0) {
            visibleCols = (screenWidth / tileWidth + 1);
        } else {
            visibleCols = (screenWidth / tileWidth + 2);
        }
        if (screenHeight % tileHeight == 0) {
            visibleRows = (screenHeight / tileHeight + 1);
        } else {
            visibleRows = (screenHeight / tileHeight + 2);
        }
        // The number of tiles in the atlas image. Attribute values above it mark monster spawn
        // points rather than graphics. Example: a 128x64 atlas of 16 px tiles holds 8 * 4 = 32.
        tileDrawCount = (mapImage.getWidth() / tileWidth * (mapImage.getHeight() / tileHeight));
    }

    /**
     * Same map format as loadMapTiles. The player is put into actors[0] before any other actor.
     * canMove and monsterAttack rely on that slot holding the player.
     */
    public boolean loadMapScene(String mapName, String sceneName) {
        mapOffsetY = 0;
        mapOffsetX = 0;
        mapFile = mapName;
        currentMapName = sceneName;
        sceneTick = 0;
        timerLimit = 400;
        // Slots are nulled here and again by clearActors and clearEffects. clearEffects also drops
        // mapImage before the new atlas loads.
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        actorCount = 0;
        effectCount = 0;
        tileAttributes = null;
        tileIndices = null;
        clearActors();
        clearEffects();
        System.gc();
        actorIdCounter = 0;
        mapFileName = sceneName;
        // The player object is reused across scenes so level, stats and equipment carry over. A
        // new one is made only after resetGame(true) or a load has cleared or replaced it.
        if (player == null) {
            player = new Actor(playerClass, 0);
        }
        // speedBase 1 marks the player in canMove, where walking into a living actor starts that
        // actor's talk script.
        player.speedBase = 1;
        // The player always takes slot 0, before any other actor is spawned.
        actors[actorCount++] = player;
        player.reset();
        // The boss map drops the kind-8 images and loads the kind-11 images in their place to keep
        // memory use down. spawnMonsters reloads the kind-8 images on every other map.
        if (mapFile.equals("/boss1.map")) {
            actorImages[8][1] = null;
            actorImages[8][0] = null;
            System.gc();
            actorImages[11][0] = currentPak.readImage("/snake.png");
            actorImages[11][1] = currentPak.readImage("/snakef.png");
        }
        byteCursor = 0;
        loadMapImage(sceneName);
        byte[] data = currentPak.readBytes(mapName);
        mapCols = data[(byteCursor++)];
        mapRows = data[(byteCursor++)];
        tileWidth = data[(byteCursor++)];
        tileHeight = data[(byteCursor++)];
        tileIndices = new byte[mapCols][mapRows];
        tileAttributes = new byte[mapCols][mapRows];
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                tileIndices[col][row] = data[(byteCursor++)];
                tileAttributes[col][row] = data[(byteCursor++)];
            }
        }
        byte tileNameCount = data[(byteCursor++)];
        tileNames = new String[tileNameCount];
        tileIds = new int[tileNameCount];
        for (int i = 0; i < tileNameCount; i++) {
            int tileId = data[byteCursor++] << 8 | (data[byteCursor++] & 0xFF);
            byte nameLength = data[(byteCursor++)];
            tileIds[i] = tileId;
            tileNames[i] = new String(data, byteCursor, nameLength);
            byteCursor += nameLength;
        }
        tileMapName = sceneName;
        // Counted the same way as in loadMapTiles. visibleCols and visibleRows are not recomputed
        // here.
        tileDrawCount = (mapImage.getWidth() / tileWidth * (mapImage.getHeight() / tileHeight));
        return true;
    }

    /**
     * Also drops the atlas image, so loadMap and loadMapScene both leave mapImage null until an
     * atlas is read again.
     */
    public void clearEffects() {
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        effectCount = 0;
        mapImage = null;
        System.gc();
    }

    public void loadMapImage(String path) {
        mapImage = currentPak.readImage(path);
        System.gc();
    }

    public final void keyPressed(int keyCode) {
        // While the digit puzzle runs, input is locked but puzzleActive still lets the digit keys
        // through. Only the last key pressed in a frame is kept.
        if (inputLocked && !puzzleActive) {
            return;
        }
        keyPending = true;
        lastKey = keyCode;
    }

    public void handleInput() {
        // Nothing to do unless keyPressed has recorded a press since the last frame.
        if (!keyPending) {
            return;
        }
        if (!puzzleActive) {
            // The state switch is labelled so that a key can leave both switches at once.
            stateSwitch:
            switch (gameState) {
                case 2: {

                    switch (lastKey) {
                        case -6:
                        case -5:
                        case '5': {

                            switch (menuIndex) {
                                // New game: the menu images are released, and initLevel runs var.s
                                // and then loads start.s.
                                case 0:
                                    menuButtons = null;
                                    bgImages = null;
                                    System.gc();
                                    initLevel(false);
                                    break;

                                case 1:
                                    // Without a save, the continue entry does nothing.
                                    if (hasSave) {
                                        menuButtons = null;
                                        bgImages = null;
                                        // Marks that spawnMonsters must move the camera to the
                                        // saved start tile.
                                        pendingMapChange = true;
                                        initLevel(true);
                                    }
                                    break;

                                case 2:
                                case 3: {
                                    try {
                                        // The frame images come from application resources, not a
                                        // pak. A failure leaves the remaining entries null.
                                        dialogFrames = new Image[8];
                                        for (int i = 0; i < 8; i++) {
                                            dialogFrames[i] = Image.createImage("/diaRect" + i + ".png");
                                        }
                                    } catch (Exception ex) {
                                    }
                                    // With five menu items, index 2 shows the story and help text
                                    // and index 3 shows the second, empty entry.
                                    textLines = wrapText(storyTexts[(menuIndex - 2)], screenWidth - 20);
                                    scrollOffset = 0;
                                    gameState = 3;
                                    break;
                                }
                                case 4:
                                    iApp.quit();
                                    break;
                            }
                            break stateSwitch;
                        }

                        case '6':
                        case -4: {

                            // Right moves forward through the menu and wraps from the last entry
                            // to the first.
                            menuIndex += 1;
                            if (menuIndex > mainMenuItems.length - 1) {
                                menuIndex = 0;
                            }
                            break stateSwitch;
                        }

                        // Left keys leave only the inner switch and reach the decrement below.
                        // Every other handled key leaves the whole state switch.
                        case -3:
                        case '4':
                            break;

                        default:
                            break stateSwitch;
                    }
                    menuIndex -= 1;
                    if (menuIndex < 0) {
                        menuIndex = (mainMenuItems.length - 1);
                    }
                    break;
                }
                case 3: {

                    // The right soft key or the select key closes the text and frees its frame
                    // images.
                    if (lastKey == -7 || lastKey == -5) {
                        textLines = null;
                        dialogFrames = null;
                        gameState = 2;
                    }
                    break;
                }
                case 6: {

                    switch (lastKey) {
                        // Pause menu width is the widest item plus 18 px (a 9 px margin on each
                        // side, matching drawMenuBox). Height is one line per item plus 20 px.
                        case -7: {
                            try {
                                dialogFrames = new Image[8];
                                for (int i = 0; i < 8; i++) {
                                    dialogFrames[i] = Image.createImage("/diaRect" + i + ".png");
                                }
                            } catch (Exception ex) {
                            }
                            dialogWidth = bodyFont.stringWidth(pauseMenuItems[0]);
                            for (int i = 0; i < pauseMenuItems.length; i++) {
                                if (bodyFont.stringWidth(pauseMenuItems[i]) > dialogWidth) {
                                    dialogWidth = bodyFont.stringWidth(pauseMenuItems[i]);
                                }
                            }
                            dialogWidth += 18;
                            dialogTextHeight = bodyFontHeight * pauseMenuItems.length + 20;
                            menuIndex = 0;
                            gameState = 11;
                            break;
                        }
                        case -6:
                            // The in-game menu opens only when the player is kind 0.
                            if (player.kind == 0) {
                                openGameMenu();
                            }
                            break;
                        case -5:
                        case '5':
                            // The fire keys launch a kind-1 projectile from the player's position
                            // with the player's attack value.
                            addEffect(new Projectile(boltImage, player.offsetX, player.offsetY, player.attack, 1, 0, (byte) 0, player));
                            break;
                        // See handleDiagonalMove for how these flag pairs become states.
                        case -4:
                        case '6':
                            rightHeld = true;
                            leftHeld = true;
                            break;
                        case -3:
                        case '4':
                            downHeld = true;
                            upHeld = true;
                            break;
                        case -2:
                        case '8':
                            downHeld = true;
                            leftHeld = true;
                            break;
                        case -1:
                        case '2':
                            rightHeld = true;
                            upHeld = true;
                            break;
                        // addEnergy caps energy at 100, so a full bar is exactly 100.
                        case '0':
                            if (!isDigitPuzzle && player.energy == 100) {
                                startDigitPuzzle();
                            }
                            break;
                    }
                    break;
                }
                case 11: {

                    switch (lastKey) {
                        // The right soft key closes the pause menu without acting on the
                        // selection.
                        case -7: {

                            menuIndex = 0;
                            dialogFrames = null;
                            gameState = 6;
                            break;
                        }
                        case -6:
                        case -5:
                        case '5': {

                            // The pause menu order depends on the language: without the sound
                            // entry it is resume, save, quit. With it, index 1 is the sound toggle
                            // and is not handled here.
                            if (languageId == 3) {
                                switch (menuIndex) {
                                    case 0: {
                                        menuIndex = 0;
                                        dialogFrames = null;
                                        gameState = 6;
                                        break;
                                    }
                                    case 1: {
                                        showGameDialog(4);
                                        break;
                                    }
                                    case 2: {
                                        // initLevel allocates bags only on the first launch, so
                                        // quitting must empty them here, or the next new game
                                        // would start with the old items.
                                        wornItems = new byte[4];
                                        inventory = new byte[36];
                                        itemBag = new byte[36];
                                        reservedSlots = new byte[12];
                                        resetGame(true);
                                        initMainMenu();
                                        break;
                                    }
                                }
                            } else {
                                switch (menuIndex) {
                                    case 0: {
                                        dialogFrames = null;
                                        menuIndex = 0;
                                        gameState = 6;
                                        break;
                                    }
                                    case 2: {
                                        showGameDialog(4);
                                        break;
                                    }
                                    case 3: {
                                        wornItems = new byte[4];
                                        inventory = new byte[36];
                                        itemBag = new byte[36];
                                        reservedSlots = new byte[12];
                                        resetGame(true);
                                        initMainMenu();
                                        break;
                                    }
                                }
                            }
                            break;
                        }

                        case '8':
                        case -2: {

                            // Down and up both wrap around the pause menu.
                            menuIndex += 1;
                            if (menuIndex > pauseMenuItems.length - 1) {
                                menuIndex = 0;
                            }
                            break;
                        }

                        case -1:
                        case '2': {

                            menuIndex -= 1;
                            if (menuIndex < 0) {
                                menuIndex = (pauseMenuItems.length - 1);
                            }
                            break;
                        }
                    }
                    break;
                }
                // Any key closes a message from showMessage and lets the paused script run again.
                case 12: {

                    setScriptMode((byte) 3);
                    gameState = 6;
                    break;
                }
                case 15: {

                    switch (lastKey) {
                        case -7: {

                            // The right soft key leaves the menu bar and resumes play.
                            dialogFrames = null;
                            System.gc();
                            gameState = 6;
                            break;
                        }
                        case -6:
                        case -5:
                        case '5': {

                            switch (menuCategoryIndex) {
                                case 0: {
                                    // The map image is dropped to free memory for the panels.
                                    // openGameMenu reloads it when closing.
                                    mapImage = null;
                                    dialogFrames = null;
                                    System.gc();
                                    panelImages = loadPanelImages();
                                    gameState = 16;
                                    break;
                                }
                                case 1: {
                                    mapImage = null;
                                    dialogFrames = null;
                                    System.gc();
                                    panelImages = loadPanelImages();
                                    cursorX = 0;
                                    equipCursor = 0;
                                    backpackCursor = 0;
                                    backpackScroll = 0;
                                    // The backpack view starts at inventory slot 0.
                                    loadBackpackPage(0);
                                    commPak = new PakArchive("/comm.pak");
                                    equipImage = commPak.readImage("/equipImg.png");
                                    boxImage = commPak.readImage("/box.png");
                                    boxIndexImage = commPak.readImage("/boxIndex.png");
                                    commPak.releaseData();
                                    gameState = 17;
                                    break;
                                }
                                case 2: {
                                    mapImage = null;
                                    dialogFrames = null;
                                    System.gc();
                                    panelImages = loadPanelImages();
                                    itemScroll = 0;
                                    itemCursor = 0;
                                    // itemPage is reallocated and filled from itemBag slot 0.
                                    itemPage = new byte[9];
                                    loadItemPage(0);
                                    commPak = new PakArchive("/comm.pak");
                                    armImage = commPak.readImage("/arm.png");
                                    boxImage = commPak.readImage("/box.png");
                                    boxIndexImage = commPak.readImage("/boxIndex.png");
                                    commPak.releaseData();
                                    gameState = 20;
                                    break;
                                }
                                case 3: {
                                    mapImage = null;
                                    dialogFrames = null;
                                    System.gc();
                                    panelImages = loadPanelImages();
                                    // questIndex comes from script command 'F' and must be a
                                    // valid index into questTexts (0 or 1).
                                    textLines = wrapText(questTexts[questIndex], 100);
                                    gameState = 24;
                                    break;
                                }
                            }
                            break;
                        }

                        case '6':
                        case -4: {

                            // Category selection stops at the ends rather than wrapping.
                            menuCategoryIndex += 1;
                            if (menuCategoryIndex > menuCategories.length - 1) {
                                menuCategoryIndex = (menuCategories.length - 1);
                            }
                            break;
                        }

                        case -3:
                        case '4': {

                            menuCategoryIndex -= 1;
                            if (menuCategoryIndex < 0) {
                                menuCategoryIndex = 0;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 16: {

                    if (lastKey == -7) {
                        panelImages = null;
                        System.gc();
                        openGameMenu();
                    }
                    break;
                }
                case 17: {
                    if (lastKey == -7) {
                        panelImages = null;
                        equipImage = null;
                        boxImage = null;
                        boxIndexImage = null;
                        openGameMenu();
                    } else if ((lastKey == -1) || (lastKey == '2')) {
                        // equipCursor 0 to 3 are the worn slots and 4 means the backpack row. Up
                        // from the backpack row goes to slot 3.
                        if (equipCursor < 4) {
                            equipCursor -= 1;
                            if (equipCursor < 0) {
                                equipCursor = 0;
                            }
                        } else {
                            equipCursor = 3;
                        }
                    } else if ((lastKey == -2) || (lastKey == '8')) {
                        // Down from a worn slot moves toward 4, the backpack row. Down on the
                        // backpack row does nothing.
                        if (equipCursor < 4) {
                            equipCursor += 1;
                        }
                    } else if ((lastKey == -3) || (lastKey == '4')) {
                        if (equipCursor < 4) {
                            equipCursor -= 1;
                            if (equipCursor < 0) {
                                equipCursor = 0;
                            }
                        } else {
                            backpackCursor -= 1;
                            if (backpackCursor < 0) {
                                backpackCursor = 0;
                            }
                            // backpackCursor runs from 0 to 35 over the inventory. Three items
                            // show from backpackScroll, whose limit of 33 is 36 - 3.
                            if (backpackCursor < backpackScroll) {
                                backpackScroll -= 1;
                                if (backpackScroll < 0) {
                                    backpackScroll = 0;
                                }
                                loadBackpackPage(backpackScroll);
                            }
                        }
                    } else if ((lastKey == -4) || (lastKey == '6')) {
                        // Right on the worn slots behaves like down and can step onto the backpack
                        // row.
                        if (equipCursor < 4) {
                            if (equipCursor < 4) {
                                equipCursor += 1;
                            }
                        } else {
                            backpackCursor += 1;
                            if (backpackCursor > 35) {
                                backpackCursor = 35;
                            }
                            // Scrolls once the cursor passes the third visible cell. Example:
                            // cursor 3 with scroll 0 moves to scroll 1, showing items 1 to 3.
                            if (backpackCursor - backpackScroll > 2) {
                                backpackScroll += 1;
                                if (backpackScroll > 33) {
                                    backpackScroll = 33;
                                }
                                loadBackpackPage(backpackScroll);
                            }
                        }
                    } else if (lastKey == -5) {
                        int hasItem = 0;

                        if (equipCursor < 4) {
                            // Slot values are item id + 1, so 0 is empty and opens no dialog.
                            if (wornItems[equipCursor] >= 1) {
                                hasItem = 1;
                            }

                        } else {
                            // backpackCursor - backpackScroll is the visible cell, from 0 to 2.
                            if (backpackItems[(backpackCursor - backpackScroll)] >= 1) {
                                hasItem = 1;
                            }
                        }
                        if (hasItem != 0) {
                            // openItemDialog already sets state 18, so the assignment that follows
                            // stores the same value.
                            openItemDialog(0);
                            gameState = 18;
                        }
                    }


                    break;
                }

                case 18: {

                    if (lastKey == -7) {
                        gameState = 17;
                    } else if (lastKey == -3) {
                        // Left selects the first option and right the second. The fire key or the
                        // left soft key confirms the choice.
                        actionChoice = 0;
                    } else if (lastKey == -4) {
                        actionChoice = 1;
                    } else if ((lastKey == -5) || (lastKey == '5') || (lastKey == -6)) {
                        confirmUse();
                    }
                    break;
                }

                // Any key closes the level message and goes back to the screen the item dialog
                // was opened from.
                case 30:
                    gameState = dialogReturnState;
                    break;
                case 20: {

                    if (lastKey == -7) {
                        armImage = null;
                        boxImage = null;
                        boxIndexImage = null;
                        panelImages = null;
                        openGameMenu();
                    } else if ((lastKey == -1) || (lastKey == '2')) {
                        // The grid has 3 columns. A move that would leave the grid is undone.
                        itemCursor -= 3;
                        if (itemCursor < 0) {
                            itemCursor += 3;
                        }
                        if (itemCursor / 3 < itemScroll) {
                            itemScroll -= 1;
                            if (itemScroll < 0) {
                                itemScroll = 0;
                            }
                            loadItemPage(itemScroll * 3);
                        }
                    } else if ((lastKey == -2) || (lastKey == '8')) {
                        itemCursor += 3;
                        // Example: cursor 34 plus 3 is 37, which is past slot 35, so the move is
                        // undone.
                        if (itemCursor > itemBag.length - 1) {
                            itemCursor -= 3;
                        }
                        // The scroll follows the cursor row, so it never goes past 9. Cursor row
                        // 11 minus scroll 9 is 2, the last visible row, and the page read stays
                        // within the 36 slots.
                        if (itemCursor / 3 - itemScroll > 2) {
                            itemScroll += 1;
                            if (itemScroll > (itemBag.length - 1) / 3) {
                                itemScroll = ((itemBag.length - 1) / 3);
                            }
                            loadItemPage(itemScroll * 3);
                        }
                    } else if ((lastKey == -3) || (lastKey == '4')) {
                        // Left and right stay within the current row of three.
                        if (itemCursor > itemCursor / 3 * 3) {
                            itemCursor -= 1;
                        }
                    } else if ((lastKey == -4) || (lastKey == '6')) {
                        if (itemCursor < itemCursor / 3 * 3 + 2) {
                            itemCursor += 1;
                        }
                    } else if ((lastKey == -5)) {
                        // The cell inside the visible page. An empty cell opens nothing.
                        if (itemPage[(itemCursor - itemScroll * 3)] >= 1) {
                            openItemDialog(1);
                            gameState = 21;
                        }
                    }
                    break;
                }
                case 21: {

                    if (lastKey == -7) {
                        gameState = 20;
                    } else if (lastKey == -3) {
                        actionChoice = 0;
                    } else if (lastKey == -4) {
                        actionChoice = 1;
                    } else if ((lastKey == -5) || (lastKey == '5') || (lastKey == -6)) {
                        confirmUse();
                    }
                    break;
                }

                case 24: {

                    if (lastKey == -7) {
                        panelImages = null;
                        openGameMenu();
                    }
                    break;
                }

                case 127:
                    // SMS prompt: the right soft key gives up and returns to the main menu, and
                    // the left soft key attempts the send.
                    switch (lastKey) {
                        case -7: {
                            resetGame(true);
                            initMainMenu();
                            break;
                        }

                        case -6: {
                            // Sending is tried again only until it succeeds once. smsPending is
                            // true just while the send call runs.
                            if (!smsOk) {
                                smsPending = true;
                                smsSender = SmsSender.create();
                                // The destination and message text are fixed constants. smsOk
                                // takes whatever isOk returns after this send call.
                                smsSender.send("5550100", "BILLING_CODE_PLACEHOLDER");
                                smsOk = smsSender.isOk();
                                smsPending = false;
                            }
                            if (smsOk) {
                                smsSent = true;
                                gameState = 6;
                            } else {
                                smsSender = null;
                                System.gc();
                                System.out.println("cann't send a sms.");
                            }
                            break;
                        }
                    }
                    break;
            }
        } else {
            // Only keys '0' to '9' are recorded, into the digit currently expected. Other keys are
            // ignored.
            switch (lastKey) {
                case '0': {
                    // The digit fills only the current entry. updateDigitPuzzle compares it with
                    // attackDigits on the next paint.
                    inputDigits[digitIndex] = 0;
                    break;
                }
                case '1': {
                    inputDigits[digitIndex] = 1;
                    break;
                }
                case '2': {
                    inputDigits[digitIndex] = 2;
                    break;
                }
                case '3': {
                    inputDigits[digitIndex] = 3;
                    break;
                }
                case '4': {
                    inputDigits[digitIndex] = 4;
                    break;
                }
                case '5': {
                    inputDigits[digitIndex] = 5;
                    break;
                }
                case '6': {
                    inputDigits[digitIndex] = 6;
                    break;
                }
                case '7': {
                    inputDigits[digitIndex] = 7;
                    break;
                }
                case '8': {
                    inputDigits[digitIndex] = 8;
                    break;
                }
                case '9': {
                    inputDigits[digitIndex] = 9;
                    break;
                }
            }
        }
        // The press is consumed whether or not any branch used it.
        keyPending = false;
    }

    /**
     * Opens the detail dialog for the selected slot. dialogReturnState keeps the state it was opened
     * from. Kinds 0, 4 and 5 describe equipment, and kinds 1 to 3 describe consumables.
     */
    public void openItemDialog(int kind) {
        // Resetting frameCount restarts the every-other-frame scroll timing in drawScrollText.
        frameCount = 0;
        actionChoice = 0;
        // Scroll 0 makes the text start just below the box's header, at dialogHeight.
        scrollOffset = 0;
        dialogReturnState = gameState;

        int itemId = 0;
        try {
            dialogFrames = new Image[8];
            for (int i = 0; i < 8; i++) {
                dialogFrames[i] = Image.createImage("/diaRect" + i + ".png");
            }
        } catch (Exception ex) {
        }

        // Kinds 2 to 5 read their slots from itemPage, backpackItems and skillLevels using the
        // skill cursors, and they open states 27 and 28.
        if (kind == 0) {
            if (equipCursor < 4) {
                // Slots store id + 1, so subtracting 1 gives the table row.
                itemId = wornItems[equipCursor] - 1;
            } else {
                itemId = backpackItems[(backpackCursor - backpackScroll)] - 1;
            }
            gameState = 18;
        } else if (kind == 1) {
            itemId = itemPage[(itemCursor - itemScroll * 3)] - 1;
            gameState = 21;
        } else if (kind == 2) {
            itemId = itemPage[(skillEquipCursor - skillRowOffset * 2)] - 1;
            gameState = 27;
        } else if (kind == 3) {
            itemId = skillLevels[(skillCursorY - skillRowScroll * 2)] - 1;
            gameState = 28;
        } else if (kind == 4) {
            itemId = backpackItems[skillEquipCursor - skillRowOffset * 2] - 1;
            gameState = 27;
        } else if (kind == 5) {
            itemId = skillLevels[skillCursorY - skillRowScroll * 2] - 1;
            gameState = 28;
        }

        if ((kind == 0) || (kind == 4) || (kind == 5)) {
            int price = equipStatTable[itemId][5];
            if (kind == 4) {
                // Kinds 4 and 2 show half the table price. Example: 30 becomes 15.
                price /= 2;
            }
            // Builds the equipment text: worn slot, description, then hp, attack, defense, energy
            // bonus, level needed and price, wrapped at 100 px.
            textLines = wrapText(attrLabels[0] + "：" + itemTable[itemId][2] + "\n" + attrLabels[1] + "：" + itemTable[itemId][3] + "\n" + statLabels[0] + "：" + "+" + equipStatTable[itemId][1] + "\n" + statLabels[1] + "：" + "+" + equipStatTable[itemId][2] + "\n" + statLabels[2] + "：" + "+" + equipStatTable[itemId][3] + "\n" + statLabels[3] + "：" + equipStatTable[itemId][4] + "\n" + statLabels[4] + "：" + "+" + equipStatTable[itemId][6] + "\n" + "价格" + "：" + price +
                    "金币", 100);
        } else if ((kind >= 1) && (kind <= 3)) {
            int price = potionTable[itemId][5];
            if (kind == 2) {
                price /= 2;
            }
            String effectText = "";
            // Type 0 consumables show the hp gain in column 1. Type 1 show the energy gain in
            // column 4.
            if (potionTable[itemId][0] == 0) {
                effectText = resourceLabels[0] + "：" + "+" + potionTable[itemId][1] + "\n";
            } else if (potionTable[itemId][0] == 1) {
                effectText = resourceLabels[1] + "：" + "+" + potionTable[itemId][4] + "\n";
            }
            // Consumable text: the type text, the description, the gain line chosen above, then
            // the price.
            textLines = wrapText(attrLabels[0] + "：" + consumableTable[itemId][1] + "\n" + attrLabels[1] + "：" + consumableTable[itemId][2] + "\n" + effectText + "价格" + "：" + price + "金币", 100);
        }

        // A fixed width of 138 is wider than the 128 px screen, so the box is drawn from x = -5.
        dialogWidth = 138;
        dialogTextHeight = dialogHeight + bodyFontHeight + 20;
    }

    /**
     * Codes: -1 opens the mission-complete box (33), 0 the defeat box (13), 2 the level message
     * (30) and 4 the saving box (32). -2, or any other code, only loads the frame images and
     * leaves the state to the caller.
     */
    public void showGameDialog(int code) {
        try {
            dialogFrames = new Image[8];
            for (int i = 0; i < 8; i++) {
                dialogFrames[i] = Image.createImage("/diaRect" + i + ".png");
            }
        } catch (Exception ex) {
        }

        if (code != -2) {
            if (code == -1) {
                frameCount = 0;
                // Each box is its text's width plus 18 px of margin, and one line plus 20 px high.
                dialogWidth = (bodyFont.stringWidth("任务完成！") + 18);
                dialogTextHeight = (bodyFontHeight + 20);
                gameState = 33;
            } else if (code == 0) {
                frameCount = 0;
                dialogWidth = (bodyFont.stringWidth("战斗失败") + 18);
                dialogTextHeight = (bodyFontHeight + 20);
                gameState = 13;
            } else if (code == 2) {
                dialogWidth = (bodyFont.stringWidth("等级不够！") + 18);
                dialogTextHeight = (bodyFontHeight + 20);
                gameState = 30;
            } else if (code == 4) {
                // The save message is shown first. paint performs the save on the next frame
                // (frameCount 1), so the text is already on screen while the blocking write runs.
                dialogWidth = (bodyFont.stringWidth("正在保存数据...") + 18);
                dialogTextHeight = (bodyFontHeight + 20);
                frameCount = 0;
                gameState = 32;
            }
        }
    }

    /**
     * Opens a new archive on every call and releases it after reading. drawPanel takes the corner
     * quadrants from images[0] and the edge strips from images[1].
     */
    public Image[] loadPanelImages() {
        Image[] images = new Image[3];
        commPak = new PakArchive("/comm.pak");
        for (int i = 0; i < images.length; i++) {
            images[i] = commPak.readImage("/p" + i + ".png");
        }
        commPak.releaseData();
        return images;
    }

    /**
     * Reopens the map pak and image when a menu screen freed them. The menu dialog frames are
     * needed by state 15.
     */
    public void openGameMenu() {
        if (mapImage == null) {
            // The pak is reopened from saveMapName and the atlas read by mapFileName, the names
            // recorded when the map and scene loaded.
            currentPak = new PakArchive(saveMapName);
            mapImage = currentPak.readImage(mapFileName);
            currentPak.releaseData();
        }
        try {
            dialogFrames = new Image[8];
            for (int i = 0; i < 8; i++) {
                dialogFrames[i] = Image.createImage("/diaRect" + i + ".png");
            }
        } catch (Exception ex) {
        }
        gameState = 15;
    }

    /**
     * Releasing any key clears every held flag and any press not yet handled. Movement lasts only
     * while a key is held, and a press released before the next frame is lost.
     */
    protected final void keyReleased(int keyCode) {
        keyPending = keyHeld = attackHeld = fireHeld = leftHeld = upHeld = downHeld = rightHeld = false;
    }

    /**
     * Each direction key sets a pair of flags, and the pair picks a diagonal state. So '2' gives
     * 5, '6' gives 6, '4' gives 7 and '8' gives 8, matching dirCodeFromName. The flag names do not
     * match the screen direction.
     */
    public void handleDiagonalMove() {
        if (rightHeld && upHeld) {
            moveActor(5);
        } else if (rightHeld && leftHeld) {
            moveActor(6);
        } else if (downHeld && upHeld) {
            moveActor(7);
        } else if (downHeld && leftHeld) {
            moveActor(8);
        }
    }

    /**
     * Called every other frame for kinds 5 to 13. Non-animating actors, including static actors
     * spawned with "false", are skipped.
     */
    public boolean updateMonsterAi(Actor actor) {
        if ((!actor.killed) && (actor.animating)) {
            // Distances are counted in whole tiles.
            int dx = Math.abs(actor.offsetX - player.offsetX) / tileWidth;
            int dy = Math.abs(actor.offsetY - player.offsetY) / tileHeight;
            // Any animating actor within two tiles on both axes turns toward the player. Kind 11
            // also does so at any distance outside frames 101 to 199 of its 400-frame cycle. When
            // x or y is equal, the state is left unchanged.
            if (((dx <= 2) && (dy <= 2) && ((actor.kind > 4) || (actor.kind < 10))) || ((actor.kind == 11) && ((actor.kind != 11) || (frameCount % 400 <= 100) || (frameCount % 400 >= 200)))) {
                if ((actor.offsetX > player.offsetX) && (actor.offsetY > player.offsetY)) {
                    actor.setState(5);
                } else if ((actor.offsetX > player.offsetX) && (actor.offsetY < player.offsetY)) {
                    actor.setState(7);
                } else if ((actor.offsetX < player.offsetX) && (actor.offsetY < player.offsetY)) {
                    actor.setState(8);
                } else if ((actor.offsetX < player.offsetX) && (actor.offsetY > player.offsetY)) {
                    actor.setState(6);
                }
            } else if ((actor.kind != 11) && (frameCount % 5 == 0)) {
                // Otherwise a random diagonal from 5 to 8 is picked every fifth frame. Kind 11
                // keeps its last state.
                actor.setState(Math.abs(random.nextInt() % 4) + 5);
            }
            byte savedState = actor.state;
            int hitFlag = 0;
            // Each straight part of the current state is tried on its own, as moveActor does for
            // the player.
            for (int i = 0; i < actor.frameRange.length; i++) {
                actor.setMirroredState(actor.frameRange[i]);
                if (canMove(actor)) {
                    int newState = 1;
                    // A blocked straight state turns to its opposite (1 with 2, 3 with 4) without
                    // taking a step this frame. Diagonal states are not changed here.
                    if (blockedFlag) {
                        switch (actor.state) {
                            case 1:
                                newState = 2;
                                break;
                            case 2:
                                newState = 1;
                                break;
                            case 3:
                                newState = 4;
                                break;
                            case 4:
                                newState = 3;
                                break;
                        }
                        applyDirection(actor, (byte) newState);
                    } else if ((actor.kind != 11) || (frameCount % 400 <= 100) || (frameCount % 400 >= 200)) {
                        // Kind 11 stands still during frames 101 to 199 of each 400-frame cycle.
                        stepActor(actor);
                    }
                }
                if (pushedFlag) {
                    hitFlag = 1;
                }
            }
            actor.setState(savedState);
            // During that window, kind 11 fires a kind-9 projectile every 10 frames. Kinds 8 to 12
            // hit the player in the main loop.
            if (actor.kind == 11 && frameCount % 400 > 100 && frameCount % 400 < 200 && frameCount % 10 == 0) {
                hitFlag = 1;
                actor.shape = 9;
                addEffect(new Projectile(boltImage, actor.offsetX, actor.offsetY, actor.attack, 9, actor.side, (byte) 0, actor));
            }
            // Kind 11 moves at step 4 during frames 301 to 399 of the cycle and at step 2
            // otherwise.
            if (actor.kind == 11 && frameCount % 400 > 300 && frameCount % 400 < 400) {
                actor.moveStep = 4;
                hitFlag = 1;
            } else if (actor.kind == 11) {
                actor.moveStep = 2;
            }
            // Action 1 plays when the actor touched the player during these steps, or when kind 11
            // is firing or in its fast window.
            if (hitFlag != 0) {
                actor.applyAction((byte) 1);
            }
            // Both paths return false.
            return false;
        }
        return false;
    }

    /**
     * Draws only the columns and rows that overlap the view. mapOffsetX and mapOffsetY are never
     * positive, so -mapOffsetX is the left edge of the view in map pixels.
     */
    public void drawTiles() {
        int tilesPerRow = mapImage.getWidth() / tileWidth;
        graphics.setColor(0);
        // Example: mapOffsetX -40 with 16 px tiles gives startCol 2, endCol (40 + 128) / 16 + 1 =
        // 11, and baseX 32 - 40 = -8. Column 2 therefore starts 8 px past the left edge.
        int startCol = -mapOffsetX / tileWidth;
        int endCol = (-mapOffsetX + screenWidth) / tileWidth + 1;
        int startRow = -mapOffsetY / tileHeight;
        int endRow = (-mapOffsetY + screenHeight) / tileHeight + 1;
        int baseX = -mapOffsetX / tileWidth * tileWidth + mapOffsetX;
        int baseY = -mapOffsetY / tileHeight * tileHeight + mapOffsetY;
        for (int col = startCol; col < endCol; col++) {
            if ((col >= 0) && (col < mapCols)) {
                // The screen position and atlas offsets use << 4 (times 16), while the range uses
                // tileWidth and tileHeight. Drawing lines up only with 16x16 tiles.
                int x = baseX + (col - startCol << 4);
                for (int row = startRow; row < endRow; row++) {
                    if ((row >= 0) && (row < mapRows)) {
                        int y = baseY + (row - startRow << 4);
                        int tileIndex = tileIndices[col][row];
                        // The sign of a tile index is a flag read by isWalkable. It does not
                        // change the graphic, so the magnitude is drawn.
                        if (tileIndex < 0) {
                            tileIndex *= -1;
                        }
                        // Tile indexes are 1-based into the atlas. Example: 8 tiles per row and
                        // index 10 gives source (16, 16).
                        int srcX = (tileIndex - 1) % tilesPerRow << 4;
                        int srcY = (tileIndex - 1) / tilesPerRow << 4;
                        // The clip limits drawing to one tile cell. The whole atlas is then drawn
                        // shifted so only the wanted tile shows.
                        graphics.setClip(x, y, tileWidth, tileHeight);
                        if (tileIndex != 0) {
                            graphics.drawImage(mapImage, x - srcX, y - srcY, 20);
                        }
                        int attrIndex = tileAttributes[col][row];
                        if (attrIndex < 0) {
                            attrIndex *= -1;
                        }
                        int attrSrcX = (attrIndex - 1) % tilesPerRow << 4;
                        int attrSrcY = (attrIndex - 1) / tilesPerRow << 4;
                        // The attribute layer is drawn over the tile only for values from 1 to
                        // tileDrawCount - 1. Larger values are spawn markers and are not drawn.
                        if ((attrIndex != 0) && (attrIndex <= tileDrawCount - 1)) {
                            graphics.drawImage(mapImage, x - attrSrcX, y - attrSrcY, 20);
                        }
                    }
                }
            }
        }
    }

    protected final void paint(Graphics g) {
        if (g == null) {
            return;
        }
        // graphics is set only for the length of paint and cleared at the end, so the static
        // drawing helpers work only while paint runs.
        graphics = g;
        // directGraphics is refreshed on every paint from the Graphics passed in.
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(bodyFont);
        switch (gameState) {
            case 1: {

                if (logoImage != null) {
                    // The logo sits centered on white. A null logo leaves the screen as it was.
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
                }
                break;
            }

            case 2: {

                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(bgImages[0], 0, 0, 20);
                String label = "";
                // Only the selected entry is drawn, between the two arrow images.
                String itemText = mainMenuItems[menuIndex];
                if (languageId != 3 && menuIndex == 2) {
                    itemText = itemText + onOffLabels[soundMode];
                }
                if (menuIndex == 1 && !hasSave) {
                    itemText = noRecordText;
                }
                // both arrows are placed around the width of the first item so they stay symmetric
                int labelWidth = bodyFont.stringWidth(mainMenuItems[0]);
                // Example: a first entry 48 px wide gives arrowX (128 - 48) / 2 - 20 = 20, and the
                // right arrow at 20 + 20 + 48 + 5 = 93. Each arrow shifts by 1 px on alternate
                // frames.
                int arrowX = (screenWidth - labelWidth) / 2 - 15 - 5;
                int arrowY = screenHeight - 21;

                graphics.drawImage(menuButtons[0], arrowX + frameCount % 2, arrowY, 20);
                graphics.drawImage(menuButtons[1], arrowX + 20 + labelWidth + 5 + (frameCount + 1) % 2, arrowY, 20);
                arrowY -= 7;
                drawOutlinedText(itemText, arrowX + 20, arrowY + 2, 16711680, 16776960);
                break;
            }

            case 3: {

                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The help or story text fills the screen and scrolls upward by itself.
                drawScrollText(textLines, 0, 0, screenWidth, screenHeight);
                break;
            }

            case 6:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 127: {
                // These states draw the map and actors behind their overlay. The panel screens
                // (16, 17, 20, 24) and item dialogs draw their own full-screen backgrounds
                // instead. The SMS prompt (127) draws the map only when one is loaded.
                if (gameState == 6 || gameState == 11 || gameState == 12 || gameState == 15 || gameState == 34 || gameState == 25 || gameState == 26 || gameState == 13 || gameState == 33 || gameState == 31 || gameState == 32 || gameState == 127 && mapImage != null) {

                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawTiles();
                    // During the digit puzzle the screen flashes white, black, then shows the map,
                    // on a three-frame cycle.
                    if (isDigitPuzzle) {
                        if (frameCount % 3 == 0) {
                            graphics.setColor(16777215);
                        } else if (frameCount % 3 == 1) {
                            graphics.setColor(0);
                        }
                        if (frameCount % 3 != 2) {
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                    }

                    // The puzzle advances from paint, so its stages follow drawn frames rather
                    // than loop passes.
                    updateDigitPuzzle();
                    // draw visible actors sorted by their bottom edge
                    int[] drawOrder = new int[actorCount];
                    int[] sortKey = new int[actorCount];
                    int count = 0;

                    // An actor further down the screen is drawn later, so it overlaps those above
                    // it.
                    for (int i = 0; i < sortKey.length; i++) {
                        if (isOnScreen(actors[i])) {
                            sortKey[count] = (actors[i].offsetY + actors[i].frameH);
                            drawOrder[count] = i;
                            count++;
                        }
                    }
                    // Exchange sort on the bottom edges. Its cost grows with the square of the
                    // number of actors on screen.
                    for (int i = 0; i < count; i++) {
                        for (int j = i + 1; j < count; j++) {
                            if (sortKey[i] > sortKey[j]) {
                                int tmp = sortKey[i];
                                sortKey[i] = sortKey[j];
                                sortKey[j] = tmp;
                                int tmpIndex = drawOrder[i];
                                drawOrder[i] = drawOrder[j];
                                drawOrder[j] = tmpIndex;
                            }
                        }
                    }

                    for (int i = 0; i < count; i++) {
                        // Kind 23 is never drawn on its own. It is drawn right after the kind-20
                        // actor whose pairId equals its pairKey.
                        if (actors[drawOrder[i]].kind != 23) {
                            actors[drawOrder[i]].draw(mapOffsetX, mapOffsetY);
                            if (actors[drawOrder[i]].kind == 20) {
                                for (int j = 0; j < actorCount; j++) {
                                    if (actors[j].kind == 23 && actors[drawOrder[i]].pairId == actors[j].pairKey) {
                                        actors[j].draw(mapOffsetX, mapOffsetY);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    for (int i = 0; i < effectCount; i++) {
                        if (effects[i] != null) {
                            effects[i].draw(mapOffsetX, mapOffsetY);
                        }
                    }
                    // Effects move after drawing, so a move shows on the next frame. Finished
                    // effects leave a null slot for addEffect to reuse.
                    for (int i = 0; i < effectCount; i++) {
                        if (effects[i] != null) {
                            if (effects[i].done) {
                                effects[i] = null;
                            } else {
                                effects[i].move();
                            }
                        }
                    }
                    // The HUD is drawn over the scene in every state that draws the map.
                    drawHud();
                }

                if (gameState == 11) {
                    // The pause box is centered over the map.
                    drawMenuBox((screenWidth - dialogWidth) / 2, (screenHeight - dialogTextHeight) / 2);
                } else if (gameState == 13 || gameState == 33) {
                    // The defeat and mission-complete boxes close by themselves after 20 frames
                    // and return to the main menu with empty bags.
                    if (frameCount >= 20) {
                        wornItems = new byte[4];
                        inventory = new byte[36];
                        itemBag = new byte[36];
                        reservedSlots = new byte[12];
                        resetGame(true);
                        initMainMenu();
                        break;
                    }
                    drawFrameBox(dialogFrames, (screenWidth - dialogWidth) / 2, (screenHeight - dialogTextHeight) / 2, dialogWidth, dialogTextHeight);
                    graphics.setColor(14211288);
                    graphics.setClip((screenWidth - dialogWidth) / 2, (screenHeight - dialogTextHeight) / 2, dialogWidth, dialogTextHeight);
                    String message;
                    if (gameState == 13) {
                        message = "战斗失败";
                    } else {
                        message = "任务完成！";
                    }
                    graphics.drawString(message, (screenWidth - dialogWidth) / 2 + 9, (screenHeight - dialogTextHeight) / 2 + 10, 20);
                }
                switch (gameState) {
                    case 12: {
                        // Script messages use a frame that covers the whole screen.
                        drawFrameBox(dialogFrames, 0, 0, screenWidth, screenHeight);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(16777215);
                        // Example: four lines of 16 px on a 128 px screen start at (128 - 64) / 2
                        // = 32.
                        int startY = (screenHeight - bodyFontHeight * pagedText.length) / 2;
                        for (int i = 0; i < pagedText.length; i++) {
                            graphics.drawString(pagedText[i], 4, startY + bodyFontHeight * i, 20);
                        }
                        break;
                    }
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 34: {
                        if (gameState == 15) {
                            // The menu bar is a frame along the bottom. The selected category is
                            // drawn again, outlined in red.
                            drawFrameBox(dialogFrames, 0, screenHeight - (bodyFontHeight + 8), screenWidth, bodyFontHeight + 8);
                            graphics.setColor(16776960);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            for (int i = 0; i < menuCategories.length; i++) {
                                graphics.drawString(menuCategories[i], i * 32, screenHeight - (bodyFontHeight + 8) + 4, 20);
                                if (i == menuCategoryIndex) {
                                    drawOutlinedText(menuCategories[i], i * 32, screenHeight - (bodyFontHeight + 8) + 4, 16711680, 16776960);
                                }
                            }
                        }
                        if (gameState == 16 || gameState == 17 || gameState == 20 || gameState == 24) {
                            // Panel screens cover the whole screen. drawPanel then calls
                            // drawStatusText for the panel's contents.
                            drawPanel(panelImages, 0, 0, screenWidth, screenHeight);
                        }
                        if (gameState == 19 || gameState == 18 || gameState == 21) {
                            // Item dialogs scroll their text inside a centered box.
                            drawScrollText(textLines, (screenWidth - dialogWidth) / 2, (screenHeight - dialogTextHeight) / 2, dialogWidth, dialogTextHeight);
                        }
                        if (gameState == 30 || gameState == 32 || gameState == 34) {
                            int boxX = (screenWidth - dialogWidth) / 2;
                            int boxY = (screenHeight - dialogTextHeight) / 2;
                            drawFrameBox(dialogFrames, boxX, boxY, dialogWidth, dialogTextHeight);
                            graphics.setColor(14211288);
                            graphics.setClip(boxX + 9, boxY + 10, dialogWidth, dialogTextHeight);
                            if (gameState == 30) {
                                graphics.drawString("等级不够！", boxX + 9, boxY + 10, 20);
                            } else if (gameState == 32) {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.drawString("正在保存数据...", boxX + 9, boxY + 10, 20);
                                // frameCount is 0 when this state starts, so the save runs once on
                                // frame 1 and the game resumes on frame 2.
                                if (frameCount == 1) {
                                    saveRoleRecord();
                                } else if (frameCount > 1) {
                                    gameState = 6;
                                }
                            }
                        }
                        break;
                    }
                    case 127:
                        // State 127 reloads all eight frame images on every paint.
                        try {
                            dialogFrames = new Image[8];
                            for (int i = 0; i < 8; i++) {
                                dialogFrames[i] = Image.createImage("/diaRect" + i + ".png");
                            }
                        } catch (Exception ex) {
                        }

                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        drawFrameBox(dialogFrames, 0, screenHeight - bodyFontHeight - 6, screenWidth, bodyFontHeight + 6);
                        // The prompt scrolls 10 px per frame from x = 120 inside the 30 px margins
                        // and restarts after 500 px.
                        scrollX += 10;
                        graphics.setClip(30, screenHeight - bodyFontHeight - 6, screenWidth - 60, bodyFontHeight + 6);
                        graphics.setColor(16777215);
                        // Example: with scrollX 10 the text starts at x 110. By 500 it starts at
                        // -380, and scrollX then goes back to 0.
                        graphics.drawString(smsPromptText[0], 120 - scrollX, screenHeight - bodyFontHeight - 3, 20);
                        if (scrollX > 500) {
                            scrollX = 0;
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(16777215);
                        graphics.drawString(confirmLabels[0], 4, screenHeight - bodyFontHeight - 4, 20);
                        graphics.drawString(confirmLabels[1], screenWidth - bodyFont.stringWidth(confirmLabels[1]) - 4, screenHeight - bodyFontHeight - 4, 20);
                        break;

                }

                break;
            }
            case 9: {

                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The loading bar is 120 px wide at eventIndex / (eventCount - 1). Example:
                // eventCount 10 with eventIndex 3 gives 40 px. eventCount must be at least 2.
                if (eventIndex > eventCount - 1) {
                    // eventIndex is held at the bar's last step before the width is computed.
                    eventIndex = (eventCount - 1);
                }
                graphics.setColor(16711680);
                graphics.fillRect(4, screenHeight - 18, eventIndex * 120 / (eventCount - 1), 10);
                graphics.setColor(16777215);
                graphics.drawRect(4, screenHeight - 18, 120, 10);
                break;
            }
        }

        if (isDigitPuzzle) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // Black bars at the top and bottom of the screen. Digits and the timer appear only
            // once they reach full height.
            graphics.fillRect(0, 0, screenWidth, letterboxHeight);
            graphics.fillRect(0, screenHeight - letterboxHeight, screenWidth, letterboxHeight);
            if (letterboxHeight >= 30) {
                graphics.setColor(16776960);
                for (int i = 0; i < 4; i++) {
                    // The four target digits show at the top, 8 px apart, around the screen
                    // center.
                    graphics.drawString("" + attackDigits[i], screenWidth / 2 + (i - 2) * 8, 10, 20);
                }

                graphics.setColor(16711680);
                // The timer bar shrinks from 40 px to 0 as digitHoldTime goes from 0 to 80.
                graphics.fillRect(screenWidth / 2 - 2 * bodyFont.charWidth('0'), bodyFontHeight * 2 + 10, 40 - digitHoldTime / 2, 4);

                graphics.setColor(16777215);
                graphics.drawRect(screenWidth / 2 - 2 * bodyFont.charWidth('0') - 1, bodyFontHeight * 2 + 9, 42, 5);
                graphics.setColor(0);
            }
            graphics.setColor(16776960);
            for (int i = 0; i < digitIndex; i++) {
                // The digits matched so far are echoed at the bottom, one for each step of
                // digitIndex.
                graphics.drawString("" + attackDigits[i], screenWidth / 2 + (i - 2) * 8, screenHeight - 22, 20);
            }
        }

        if (gameState == 6) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            try {
                // The hint blinks on two of every four frames while energy is full and the puzzle
                // bars are not at full height. The try block covers a null player.
                if (player.energy == 100 && frameCount % 4 > 1 && letterboxHeight < 30) {
                    graphics.drawString("必杀槽满按0发动", 5, screenHeight - 15, Graphics.LEFT | Graphics.TOP);
                }
            } catch (Exception ex) {
            }
        }

        // Lets the game thread start its next frame.
        frameReady = 1;
        graphics = null;
    }

    public void drawHud() {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        // The background strip is drawn twice, under the hp bar at y 5 and under the energy bar at
        // y 13.
        graphics.drawImage(hudImages[0], 5, 5, 20);

        graphics.drawImage(hudImages[0], 5, 13, 20);

        // the health bar blinks when it is low
        if (player.hp > player.maxHp / 3 || frameCount % 4 > 1) {
            // The bar is clipped in proportion to the value. Example: a 40 px image with hp 30 of
            // 120 shows 10 px. At or below a third of max hp, the bar shows on only two of every
            // four frames. maxHp must not be 0.
            graphics.setClip(5, 5, hudImages[1].getWidth() * player.hp / player.maxHp, hudImages[1].getHeight());
            graphics.drawImage(hudImages[1], 5, 5, 20);
        }
        // Energy is on a fixed 0 to 100 scale, independent of maxEnergy.
        graphics.setClip(5, 13, hudImages[2].getWidth() * player.energy / 100, hudImages[2].getHeight());
        graphics.drawImage(hudImages[2], 5, 13, 20);
    }

    /**
     * Items start 9 px from the left and 10 px from the top, one line apart. The selected one is
     * outlined.
     */
    public void drawMenuBox(int x, int y) {
        drawFrameBox(dialogFrames, x, y, dialogWidth, dialogTextHeight);
        graphics.setClip(x, y, dialogWidth, dialogTextHeight);
        for (int i = 0; i < pauseMenuItems.length; i++) {
            graphics.setColor(16776960);
            String itemText = pauseMenuItems[i];
            // Item 1 carries the sound state only when the menus include a sound entry.
            if (languageId != 3 && i == 1) {
                itemText = pauseMenuItems[i] + onOffLabels[soundMode];
            }
            if (i == menuIndex) {
                drawOutlinedText(itemText, x + 9, y + 10 + i * bodyFontHeight, 16711680, 16776960);
            } else {
                graphics.drawString(itemText, x + 9, y + 10 + i * bodyFontHeight, 20);
            }
        }
    }

    /**
     * Returns the trigger entry for a tile key, or -1. Entries with no name are skipped.
     */
    public int findTileIndex(int tileId) {
        for (int i = 0; i < tileIds.length; i++) {
            if ((tileId == tileIds[i]) && (tileNames[i] != null)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Player movement is ignored while spawnState is 1, 2 or 3.
     */
    public void moveActor(int direction) {
        if (player.spawnState != 1 && player.spawnState != 2 && player.spawnState != 3) {
            player.setState(direction);
            // Cleared before the step, so canMove can record an actor touched during this move
            // only.
            lastHitId = -1;
            // The tile key of the hit box's center is row * mapCols + col. Example: center (40,
            // 70) on 16 px tiles in a 20-column map gives 4 * 20 + 2 = 82.
            int tileKey = (player.offsetY + player.hitY + player.hitH / 2) / tileHeight * mapCols + (player.offsetX + player.hitX + player.hitW / 2) / tileWidth;
            int scriptIndex = findTileIndex(tileKey);
            // A trigger tile starts its script only when the player has just entered that tile and
            // no script is running (scriptMode 5). The step that enters it is not taken.
            if ((scriptIndex != -1) && (lastTileKey != tileKey) && (scriptMode == 5)) {
                loadScriptFile(currentPak, "/" + tileNames[scriptIndex]);
                lastTileKey = tileKey;
                return;
            }
            lastTileKey = tileKey;
            byte savedState = player.state;
            // Each entry of frameRange is tried as its own step, so one blocked part of a diagonal
            // does not cancel the rest. The original state is restored afterwards so the facing
            // stays diagonal.
            for (int i = 0; i < player.frameRange.length; i++) {
                player.setMirroredState(player.frameRange[i]);
                if (canMove(player)) {
                    moveActorCamera(player.frameRange[i]);
                }
            }
            player.setState(savedState);
            return;
        }
    }

    /**
     * Tests the hit box after one step in the actor's state. States 1 and 2 move y by moveStep;
     * states 3 and 4 move x by twice that. stepActor, moveCamera and centerCamera use the same
     * doubling and must stay in step with it.
     */
    public boolean canMove(Actor actor) {
        hitDirection = -1;
        blockedFlag = false;
        pushedFlag = false;
        int checkIndex = 0;
        // left and top are the hit box's corner after the tentative step. baseLeft and baseTop are
        // the frame's corner, used for the map-edge test. Example: moveStep 2 in state 3 shifts
        // both left by 4.
        int left = actor.offsetX + actor.hitX;
        int top = actor.offsetY + actor.hitY;
        int baseLeft = actor.offsetX;
        int baseTop = actor.offsetY;
        switch (actor.state) {
            case 1:
                top -= actor.moveStep;
                baseTop -= actor.moveStep;
                break;
            case 2:
                top += actor.moveStep;
                baseTop += actor.moveStep;
                break;
            case 3:
                left -= 2 * actor.moveStep;
                baseLeft -= 2 * actor.moveStep;
                break;
            case 4:
                left += 2 * actor.moveStep;
                baseLeft += 2 * actor.moveStep;
                break;
        }

        // The whole frame must stay inside the map. Leaving it returns false without setting
        // blockedFlag, so updateMonsterAi does not bounce the actor off the map edge.
        if ((baseLeft >= 0) && (baseTop >= 0) &&
                (baseLeft + actor.frameW < mapCols * tileWidth) &&
                (baseTop + actor.frameH < mapRows * tileHeight)) {
            hitDirection = checkIndex;
            // Nine sample points of the hit box must all be on walkable tiles: the corners, the
            // edge midpoints and the center. The first blocked point sets blockedFlag and stops
            // the test.
            if (!isWalkable((left + actor.hitW / 2) / tileWidth, top / tileHeight)) {
                blockedFlag = true;
                return false;
            }

            hitDirection = checkIndex;
            if (!isWalkable((left + actor.hitW / 2) / tileWidth, (top + actor.hitH) / tileHeight)) {
                blockedFlag = true;
                return false;

            }

            hitDirection = checkIndex;
            if (!isWalkable(left / tileWidth, (top + actor.hitH / 2) / tileHeight)) {
                blockedFlag = true;
                return false;
            }

            hitDirection = checkIndex;
            if (!isWalkable((left + actor.hitW) / tileWidth, (top + actor.hitH / 2) / tileHeight)) {
                blockedFlag = true;
                return false;

            }

            hitDirection = checkIndex;
            if (!isWalkable(left / tileWidth, top / tileHeight)) {
                blockedFlag = true;
                return false;
            }

            hitDirection = checkIndex;
            if (!isWalkable((left + actor.hitW) / tileWidth, top / tileHeight)) {
                blockedFlag = true;
                return false;

            }

            hitDirection = checkIndex;
            if (!isWalkable((left + actor.hitW) / tileWidth, (top + actor.hitH) / tileHeight)) {
                blockedFlag = true;
                return false;

            }

            hitDirection = checkIndex;
            if (!isWalkable(left / tileWidth, (top + actor.hitH) / tileHeight)) {
                blockedFlag = true;
                return false;
            }

            hitDirection = checkIndex;
            if (!isWalkable((left + actor.hitW / 2) / tileWidth, (top + actor.hitH / 2) / tileHeight)) {
                blockedFlag = true;
                return false;
            }
            // hitClear is not reset between actors. Once one overlap is found, every later
            // opposing actor within range counts as touched too.
            int hitClear = 1;
            for (int i = 0; i < actorCount; i++) {
                if ((!actors[i].killed) && (isOnScreen(actors[i]))) {
                    int dx = Math.abs(actors[i].offsetX - actor.offsetX) / tileWidth;
                    int dy = Math.abs(actors[i].offsetY - actor.offsetY) / tileHeight;
                    // Only actors on another side within two tiles on both axes are tested for
                    // overlap. Touching one does not block the move, and the method still returns
                    // true.
                    if ((actors[i].side != actor.side) && (dx < 2) && (dy < 2)) {
                        if (actors[i].isInHitBox(left, top)) {
                            hitClear = 0;
                        } else if (actors[i].isInHitBox(left + actor.hitW, top)) {
                            hitClear = 0;
                        } else if (actors[i].isInHitBox(left, top + actor.hitH)) {
                            hitClear = 0;
                        } else if (actors[i].isInHitBox(left + actor.hitW, top + actor.hitH)) {
                            hitClear = 0;
                        } else if (actors[i].isInHitBox(left + actor.hitW / 2, top + actor.hitH / 2)) {
                            hitClear = 0;
                        }
                        if (hitClear == 0) {
                            // When the player (speedBase 1) walks into a living actor, that
                            // actor's talkScript is loaded as a script. This is how talking to
                            // characters starts.
                            if ((actor.speedBase == 1) && (actors[i].hp > 0)) {
                                // The touched actor's side becomes lastHitId, and its talk script
                                // replaces any running script.
                                lastHitId = actors[i].side;
                                loadScriptFile(currentPak, actors[i].talkScript);
                            } else if ((actor.speedBase != 1) && (i == 0) && (actor.hp > 0)) {
                                pushedFlag = true;
                                lastHitId = actor.side;
                            }
                        }
                    }
                }
            }
            return true;
        } else {
            if (actor.side == 0) {
                lastHitId = -1;
            }
            return false;
        }
    }

    /**
     * Only the straight states 1 to 4 are applied. Any other value leaves the actor unchanged.
     */
    public void applyDirection(Actor actor, byte direction) {
        switch (direction) {
            case 1:
                actor.setState(1);
                break;
            case 2:
                actor.setState(2);
                break;
            case 3:
                actor.setState(3);
                break;
            case 4:
                actor.setState(4);
                break;
        }
    }

    /**
     * Moves an active actor one step in its straight state, using the same doubled horizontal step
     * as canMove. A null or inactive actor is left alone.
     */
    public void stepActor(Actor actor) {
        if (actor == null) {
            return;
        }
        if (actor.active) {
            switch (actor.state) {
                case 1:
                    actor.offsetY -= actor.moveStep;
                    break;
                case 2:
                    actor.offsetY += actor.moveStep;
                    break;
                case 3:
                    actor.offsetX -= 2 * actor.moveStep;
                    break;
                case 4:
                    actor.offsetX += 2 * actor.moveStep;
                    break;
            }
        }
    }

    /**
     * Cells outside the map are blocked. A cell is walkable only when its tile index is positive
     * and its attribute is not negative.
     */
    public boolean isWalkable(int col, int row) {
        if ((col >= 0) && (col < mapCols) &&
                (row >= 0) && (row < mapRows) &&
                (tileIndices[col][row] > 0) &&
                (tileAttributes[col][row] >= 0)) {
            return true;
        }
        return false;
    }

    /**
     * True when the actor's frame overlaps the view, even partly.
     */
    public boolean isOnScreen(Actor actor) {
        if ((actor.offsetX + actor.frameW > -mapOffsetX) &&
                (actor.offsetY + actor.frameH > -mapOffsetY) &&
                (actor.offsetX < -mapOffsetX + screenWidth) &&
                (actor.offsetY < -mapOffsetY + screenHeight)) {
            return true;
        }
        return false;
    }

    /**
     * The camera scrolls only once the player's center has reached the middle of the screen along
     * the move's axis. Before that, the player walks on screen. Directions 3 and 4 test x, 1 and 2
     * test y, and any other direction always scrolls.
     */
    public boolean needsCameraScroll(int direction) {
        // Example: halfW 64 and a 24 px frame with accumX 50 give centerX 62, so direction 3
        // returns false and the player walks. From accumX 52 on, direction 3 scrolls the camera
        // instead.
        int centerX = player.accumX + player.frameW / 2;
        int centerY = player.accumY + player.frameH / 2;
        int halfW = screenWidth / 2;
        int halfH = screenHeight / 2;
        if (direction == 3) {
            if (centerX < halfW) {
                return false;
            }
            return true;
        }
        if (direction == 4) {
            if (centerX > halfW) {
                return false;
            }
            return true;
        }
        if (direction == 1) {
            if (centerY < halfH) {
                return false;
            }
            return true;
        }
        if (direction == 2) {
            if (centerY > halfH) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Ids are compared with each actor's side field. A negative id or no match returns null, which
     * script commands then dereference.
     */
    public Actor findActorById(int id) {
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].side == id) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Names are compared exactly, and scripts lowercase theirs first.
     */
    public Actor findActorByName(String name) {
        if (name == null) {
            return null;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i].name.compareTo(name) == 0) {
                return actors[i];
            }
        }
        return null;
    }

    /**
     * Offsets are kept between screenWidth - mapCols * tileWidth and 0, and the same for y.
     * Example: a 128 px screen over a 20-row map of 16 px tiles allows mapOffsetY from -192 to 0.
     * Returns false when already at the limit, so the caller moves the player on screen instead.
     */
    public boolean moveCamera(int direction, int amount) {
        switch (direction) {
            case 1:
                // Subtracting amount on both sides reduces this to mapOffsetY being above its
                // lower limit. The clamp that follows stops the last step from overshooting.
                if (mapOffsetY - amount > screenHeight - mapRows * tileHeight - amount) {
                    mapOffsetY -= amount;
                    if (mapOffsetY < screenHeight - mapRows * tileHeight) {
                        mapOffsetY = (screenHeight - mapRows * tileHeight);
                    }
                    return true;
                }
                return false;
            case 2:
                if (mapOffsetY < 0) {
                    mapOffsetY += amount;
                    if (mapOffsetY > 0) {
                        mapOffsetY = 0;
                    }
                    return true;
                }
                return false;
            case 3:
                // Example: a 20-column map of 16 px tiles on a 128 px screen allows mapOffsetX
                // down to -192. At -190 with amount 2, the offset steps to -194 and is clamped to
                // -192.
                if (mapOffsetX - 2 * amount > screenWidth - mapCols * tileWidth - 2 * amount) {
                    mapOffsetX -= 2 * amount;
                    if (mapOffsetX < screenWidth - mapCols * tileWidth) {
                        mapOffsetX = (screenWidth - mapCols * tileWidth);
                    }
                    return true;
                }
                return false;
            case 4:
                if (mapOffsetX < 0) {
                    mapOffsetX += 2 * amount;
                    if (mapOffsetX > 0) {
                        mapOffsetX = 0;
                    }
                    return true;
                }
                return false;
        }
        return true;
    }

    /**
     * The camera moves and the player advances only while the camera can still move. At a map edge
     * the player moves inside the screen bounds instead.
     */
    private void moveActorCamera(int direction) {
        if (needsCameraScroll(direction)) {
            if (moveCamera(direction, player.moveStep)) {
                player.shift(direction);
            } else {
                player.stepMove(direction, 0, 0, screenWidth, screenHeight);
            }
        } else {
            player.stepMove(direction, 0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Rebuilds the view for a start tile by replaying camera steps from offset 0. Example: 16 px
     * tiles and moveStep 2 give 4 px per horizontal step, so column 10 takes 40 steps.
     */
    public void centerCamera(int cols, int rows) {
        mapOffsetY = 0;
        mapOffsetX = 0;
        player.reset();
        // Each step goes through moveActorCamera, which chooses between scrolling the camera and
        // moving the player, just as a real walk would.
        for (int i = 0; i < cols * tileWidth; i += 2 * player.moveStep) {
            moveActorCamera(3);
        }
        for (int i = 0; i < rows * tileHeight; i += player.moveStep) {
            moveActorCamera(1);
        }
    }

    /**
     * With clearPlayer true, the next scene builds a new player. Also drops commonPak and the
     * shared images, so initLevel must run again before play.
     */
    public void resetGame(boolean clearPlayer) {
        if (clearPlayer) {
            player = null;
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < effectCount; i++) {
            effects[i] = null;
        }
        actorCount = 0;
        effectCount = 0;
        hitImage = null;
        dialogFrames = null;
        tileMapName = null;
        mapImage = null;
        actorImages = null;
        hudImages = null;
        boltImage = null;
        clearActors();
        tileAttributes = null;
        tileIndices = null;
        commonPak = null;
        System.gc();
    }

    /**
     * Tile coordinates place the frame's center on the tile's top-left corner. Example: tile (3,
     * 4) on 16 px tiles with a 24x32 frame gives (36, 48). ids count up from 1 after each scene
     * load. The array holds 200 actors.
     */
    public Actor spawnActor(int id, int state, int tileX, int tileY, String talkScript, String caption) {

        actorIdCounter += 1;
        Actor actor = new Actor(id, actorIdCounter);
        actor.setState(state);
        actor.offsetX = (tileX * tileWidth - actor.frameW / 2);
        actor.offsetY = (tileY * tileHeight - actor.frameH / 2);
        actor.talkScript = talkScript;
        actor.caption = caption;
        actors[actorCount] = actor;
        actorCount += 1;
        return actor;
    }

    /**
     * Coordinates are in map pixels. The flag "false" makes the actor non-animating, so
     * updateMonsterAi leaves it alone.
     */
    public Actor spawnStaticActor(int id, int state, int x, int y, String flag) {

        actorIdCounter += 1;
        Actor actor = new Actor(id, actorIdCounter);
        actor.setState(state);
        actor.offsetX = x;
        actor.offsetY = y;
        if (flag.compareTo("false") == 0) {
            actor.animating = false;
        }
        actor.talkScript = "";
        actor.caption = "";
        actors[actorCount] = actor;
        actorCount += 1;
        return actor;
    }

    /**
     * Enters the loading state and locks input. spawnMonsters later unlocks it and starts play.
     */
    public void startLoading(String text) {
        inputLocked = true;
        mapLoaded = false;
        spawnEnabled = false;
        frameCount = 0;
        eventIndex = 0;
        this.pendingMapName = text;
        canShowTitle = false;
        gameState = 9;
    }

    /**
     * Ends loading: spawns monsters, applies a pending saved position, unlocks input and switches
     * to play.
     */
    public void spawnMonsters() {
        try {
            // Kind-8 images are reloaded from commonPak on any map except the boss map, if either
            // one was dropped. Failures are ignored.
            if (!(mapFile.equals("/boss1.map")) && ((actorImages[8][0] == null) || (actorImages[8][1] == null))) {
                actorImages[8][0] = commonPak.readImage("/d3.png");
                actorImages[8][1] = commonPak.readImage("/d3f.png");
            }
        } catch (Exception ex) {
        }
        if (spawnEnabled) {
            // attribute values above the tile count mark monster spawn points
            for (int i = 0; i < mapCols; i++) {
                for (int j = 0; j < mapRows; j++) {
                    // Example: with tileDrawCount 32, attribute 35 spawns kind 2. An attribute
                    // equal to tileDrawCount is neither drawn nor spawned.
                    if (tileAttributes[i][j] > tileDrawCount) {
                        // The facing is a random straight state from 1 to 4. Tile monsters get no
                        // talk script and no caption.
                        spawnActor(tileAttributes[i][j] - (tileDrawCount + 1), (random.nextInt() >>> 1) % 4 + 1, i, j, null, null);
                    }
                }
            }
        }
        canShowTitle = true;
        System.gc();
        if (pendingMapChange) {
            centerCamera(startTileX, startTileY);
            pendingMapChange = false;
        }
        inputLocked = false;
        gameState = 6;
    }

    /**
     * The images are the frame pieces in order: top-left, top, top-right, left, right,
     * bottom-left, bottom, bottom-right. The fill is clipped 2 px inside the border. Edges are
     * tiled first and the corners drawn last, so they cover any edge overrun. All eight images
     * must be loaded.
     */
    public final void drawFrameBox(Image[] images, int x, int y, int width, int height) {
        graphics.setClip(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(4002306);
        graphics.fillRect(x, y, width, height);
        graphics.setClip(x - 1, y - 1, width + 2, height + 2);
        int cornerW = images[0].getWidth();
        int cornerH = images[0].getHeight();
        // One extra edge piece is drawn so the run reaches the far corner, which then covers any
        // overrun.
        for (int i = 0; i < (width - 2 * cornerW) / cornerW + 1; i++) {
            graphics.drawImage(images[1], x + cornerW + cornerW * i, y, 20);
            graphics.drawImage(images[6], x + cornerW + cornerW * i, y + height - cornerH, 20);
        }
        for (int i = 0; i < (height - 2 * cornerH) / cornerH + 1; i++) {
            graphics.drawImage(images[3], x, y + cornerH + cornerH * i, 20);
            graphics.drawImage(images[4], x + width - cornerW, y + cornerH + cornerH * i, 20);
        }
        graphics.drawImage(images[0], x, y, 20);
        graphics.drawImage(images[2], x + width - cornerW, y, 20);
        graphics.drawImage(images[5], x, y + height - cornerH, 20);
        graphics.drawImage(images[7], x + width - cornerW, y + height - cornerH, 20);
    }

    /**
     * images[1] holds the edge pieces stacked in four rows. images[0] holds the four corners as
     * quadrants. Each piece is chosen by clipping and shifting the whole image.
     */
    public void drawPanel(Image[] images, int x, int y, int width, int height) {
        graphics.setColor(3211267);
        graphics.fillRect(x, y, width, height);
        int edgeW = images[1].getWidth();
        // The top edge uses the first quarter of the strip. The bottom edge is shifted up by three
        // quarters so the last quarter falls inside the clip.
        int edgeH = images[1].getHeight() / 4;
        // width / edgeW pieces are drawn, so any remainder narrower than one piece keeps the fill
        // color.
        for (int i = 0; i < width / edgeW; i++) {
            graphics.setClip(x + i * edgeW, y, edgeW, edgeH);
            graphics.drawImage(images[1], x + i * edgeW, y, 20);
            graphics.setClip(x + i * edgeW, y + height - edgeH, edgeW, edgeH);
            graphics.drawImage(images[1], x + i * edgeW, y + height - edgeH - 3 * edgeH, 20);
        }
        int halfW = images[1].getWidth() / 2;
        int halfH = images[1].getHeight() / 2;
        // Side pieces are half the strip wide and half its height tall, drawn at each multiple of
        // halfH down the panel.
        for (int i = 0; i < height / halfH; i++) {
            graphics.setClip(x, y + i * halfH, halfW, halfH);
            graphics.drawImage(images[1], x, y + i * halfH - halfH / 2, 20);
            graphics.setClip(x + width - halfW, y + i * halfH, halfW, halfH);
            // The right edge is shifted left by half the image width, so its right half falls
            // inside the clip.
            graphics.drawImage(images[1], x + width - halfW - halfW, y + i * halfH - halfH / 2, 20);
        }
        int cornerW = images[0].getWidth() / 2;
        int cornerH = images[0].getHeight() / 2;
        graphics.setClip(x, y, cornerW, cornerH);
        graphics.drawImage(images[0], x, y, 20);
        graphics.setClip(x + width - cornerW, y, cornerW, cornerH);
        // Each corner is shifted so the matching quadrant of images[0] lands in its clip.
        graphics.drawImage(images[0], x + width - cornerW - cornerW, y, 20);
        graphics.setClip(x, y + height - cornerH, cornerW, cornerH);
        graphics.drawImage(images[0], x, y + height - cornerH - cornerH, 20);
        graphics.setClip(x + width - cornerW, y + height - cornerH, cornerW, cornerH);
        graphics.drawImage(images[0], x + width - cornerW - cornerW, y + height - cornerH - cornerH, 20);
        drawStatusText(x, y, width, height);
    }

    public void drawStatusText(int x, int y, int width, int height) {
        switch (gameState) {
            case 16: {

                // drawPanel leaves the clip on its last corner
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                // The status panel lists level, hp, mana, energy, attack and defense. Attack and
                // defense share the last row.
                graphics.drawString("沉香", 5, 20, 20);
                graphics.drawString("等级" + player.level + " " + "级", screenWidth / 2, 20, 20);
                graphics.drawString("生命" + player.hp + "/" + player.maxHp, 5, 20 + bodyFontHeight, 20);
                graphics.drawString("法力" + player.mana + "/" + player.maxMana, 5, 20 + bodyFontHeight * 2, 20);
                graphics.drawString("斗气" + player.energy + "/" + player.maxEnergy, 5, 20 + bodyFontHeight * 3, 20);
                graphics.drawString("攻击" + player.attack, 5, 20 + bodyFontHeight * 4, 20);
                graphics.drawString("防御" + player.defense, screenWidth / 2, 20 + bodyFontHeight * 4, 20);
                break;
            }

            case 17:
            case 18:
            case 30: {

                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Icons are 24 px cells in an atlas. cellW is the number per row. Example: slot
                // value 10 with 8 per row is index 9, at column 1, row 1, offset (24, 24).
                int cellW = equipImage.getWidth() / 24;
                // Seven cells: 0 to 3 at the worn-slot positions, and 4 to 6 along the bottom row
                // for the backpack page.
                for (int i = 0; i < equipCellX.length; i++) {
                    int cellX = x + equipCellX[i];
                    int cellY = y + equipCellY[i];
                    graphics.setClip(cellX, cellY, boxImage.getWidth(), boxImage.getWidth());
                    graphics.drawImage(boxImage, cellX, cellY, 20);
                    // Cells 0 to 3 show the worn slots and cells 4 to 6 show the visible backpack
                    // page.
                    if ((i < 4 && wornItems[i] >= 1) || (i >= 4 && backpackItems[i - 4] >= 1)) {
                        byte itemValue;
                        if (i < 4 && wornItems[i] >= 1) {
                            itemValue = wornItems[i];
                        } else {
                            itemValue = backpackItems[(i - 4)];
                        }
                        int iconX = cellX + (boxImage.getWidth() - 24) / 2;
                        int iconY = cellY + (boxImage.getHeight() - 24) / 2;
                        graphics.setClip(iconX, iconY, 24, 24);
                        graphics.drawImage(equipImage, iconX - 24 * ((itemValue - 1) % cellW), iconY - 24 * ((itemValue - 1) / cellW), 20);
                    }
                }
                for (int i = 0; i < equipCellX.length; i++) {
                    int cellX = x + equipCellX[i];
                    int cellY = y + equipCellY[i];
                    if (gameState == 17) {
                        // The selection marker moves 1 px every two frames.
                        graphics.setClip(cellX + boxImage.getWidth() / 2 + frameCount / 2 % 2, cellY + boxImage.getHeight() / 2 + frameCount / 2 % 2, boxImage.getWidth(), boxImage.getHeight());
                        if (equipCursor < 4 && i == equipCursor) {
                            graphics.drawImage(boxIndexImage, cellX + boxImage.getWidth() / 2 + frameCount / 2 % 2, cellY + boxImage.getHeight() / 2 + frameCount / 2 % 2, 20);
                        } else if (equipCursor >= 4 && i == 4 + (backpackCursor - backpackScroll)) {
                            graphics.drawImage(boxIndexImage, cellX + boxImage.getWidth() / 2 + frameCount / 2 % 2, cellY + boxImage.getHeight() / 2 + frameCount / 2 % 2, 20);
                        }
                    }
                }
                graphics.setClip(x + menuTextX, y + menuTextY, 50, 30);
                // The slot name index is held at the last entry while the cursor is on the
                // backpack row (4).
                drawOutlinedText(equipSlotNames[(equipCursor > equipSlotNames.length - 1 ? equipSlotNames.length - 1 : equipCursor)], x + menuTextX, y + menuTextY, 16711680, 16777215);
                break;
            }
            case 20:
            case 21: {
                int cellW = armImage.getWidth() / 24;
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int cols = 3;
                // Centers the 3-column grid. The 9 cells show three rows of itemBag starting at
                // itemScroll * 3.
                int gridX = (screenWidth - boxImage.getWidth() * cols) / 2;
                for (int i = 0; i < 9; i++) {
                    int cellX = x + gridX + boxImage.getWidth() * (i % cols);
                    int cellY = y + 30 + boxImage.getHeight() * (i / cols);
                    graphics.setClip(cellX, cellY, boxImage.getWidth(), boxImage.getHeight());
                    graphics.drawImage(boxImage, cellX, cellY, 20);
                    if (itemPage[i] >= 1) {
                        int iconX = cellX + (boxImage.getWidth() - 24) / 2;
                        int iconY = cellY + (boxImage.getHeight() - 24) / 2;
                        graphics.setClip(iconX, iconY, 24, 24);
                        graphics.drawImage(armImage, iconX - 24 * ((itemPage[i] - 1) % cellW), iconY - 24 * ((itemPage[i] - 1) / cellW), 20);
                    }
                }
                for (int i = 0; i < 9; i++) {
                    int cellX = x + gridX + boxImage.getWidth() * (i % cols);
                    int cellY = y + 30 + boxImage.getHeight() * (i / cols);
                    if (gameState == 20 && itemCursor - itemScroll * 3 == i) {
                        graphics.setClip(cellX + boxImage.getWidth() / 2 + frameCount / 2 % 2, cellY + boxImage.getHeight() / 2 + frameCount / 2 % 2, boxImage.getWidth(), boxImage.getHeight());
                        graphics.drawImage(boxIndexImage, cellX + boxImage.getWidth() / 2 + frameCount / 2 % 2, cellY + boxImage.getHeight() / 2 + frameCount / 2 % 2, 20);
                    }
                }
                break;
            }
            case 24: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(14211288);
                // Quest lines are centered vertically with 5 px between lines.
                for (int i = 0; i < textLines.length; i++) {
                    graphics.drawString(textLines[i], x + (screenWidth - 100) / 2, y + (screenHeight - (bodyFontHeight + 5) * textLines.length) / 2 + i * (bodyFontHeight + 5), 20);
                }
                break;
            }
        }
    }

    /**
     * Big-endian: {0, 0, 1, 44} gives 256 + 44 = 300. Only the last byte is masked, so a first,
     * second or third byte of 0x80 or more gives a negative result.
     */
    public static int bytesToInt(byte[] b) {
        return b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3] & 0xFF;
    }

    /**
     * In state 3 the text rises 2 px per frame until its last line is visible, then stops. In
     * dialogs it starts below the box and rises 4 px every other frame, stopping once the text has
     * passed through.
     */
    public void drawScrollText(String[] lines, int x, int y, int width, int height) {
        int savedColor = graphics.getColor();
        String text = "";
        graphics.setColor(14211288);
        if (gameState == 3) {
            graphics.setClip(x, y + 5, width, height - 10);
            // A step is undone when it would take the bottom of the text past the window, so the
            // scroll stops exactly at the end.
            if (10 + bodyFontHeight * lines.length > screenHeight - scrollOffset) {
                scrollOffset -= 2;
                if (10 + bodyFontHeight * lines.length <= screenHeight - scrollOffset) {
                    scrollOffset += 2;
                }
            }
            for (int i = 0; i < lines.length; i++) {
                graphics.drawString(lines[i], x + 4, y + scrollOffset + 5 + i * bodyFontHeight, 20);
            }
        } else {
            graphics.setClip(x + 2, y + 26, width - 4, dialogHeight - 26);
            if (frameCount % 2 == 0) {
                scrollOffset += scrollStep;
                if (textLines.length * bodyFontHeight <= dialogHeight - 26) {
                    if (scrollOffset < -(dialogHeight - 26)) {
                        scrollOffset -= scrollStep;
                    }
                } else if (scrollOffset < -textLines.length * bodyFontHeight) {
                    scrollOffset -= scrollStep;
                }
            }
            for (int i = 0; i < lines.length; i++) {
                graphics.drawString(lines[i], x + 5, y + dialogHeight + scrollOffset + i * bodyFontHeight, 20);
            }
        }
        // The icon area is a 24 px square near the top-left of the box.
        graphics.setClip(x + 8, y + 4, 24, 24);
        switch (gameState) {
            case 18: {

                int cellW = equipImage.getWidth() / 24;
                int iconIndex;
                if (equipCursor < 4) {
                    iconIndex = wornItems[equipCursor] - 1;
                } else {
                    iconIndex = backpackItems[(backpackCursor - backpackScroll)] - 1;
                }
                graphics.drawImage(equipImage, x + 8 - iconIndex % cellW * 24, y + 4 - iconIndex / cellW * 24, 20);

                graphics.setClip(x, y, width, height);
                graphics.setColor(16776960);
                // The item's name is drawn in yellow beside the icon.
                graphics.drawString(itemTable[iconIndex][1], x + 8 + 24 + 10, y + 4, 20);

                // A worn slot offers option mode 1 and a backpack item offers mode 0. The second
                // option is always mode 2.
                int optionMode = 1;
                if (equipCursor >= 4) {
                    optionMode = 0;
                }

                for (int i = 0; i < 2; i++) {
                    int optionX = 10;
                    int optionY = y + height - bodyFontHeight - 8;
                    if (i == 1) {
                        optionMode = 2;
                    }

                    switch (optionMode) {

                        case 0:
                            text = "使用";
                            break;
                        case 1:
                            text = "卸下";
                            break;
                        case 2:
                            text = "取消";
                            break;
                        case 3:
                            text = "升级";
                            break;
                    }

                    graphics.drawString(text, optionX, optionY, 20);
                }

                break;
            }
            case 21: {
                int cellW = armImage.getWidth() / 24;
                int iconIndex = itemPage[(itemCursor - itemScroll * 3)] - 1;
                graphics.drawImage(armImage, x + 8 - iconIndex % cellW * 24, y + 4 - iconIndex / cellW * 24, 20);

                graphics.setClip(x, y, width, height);
                graphics.setColor(16776960);
                graphics.drawString(consumableTable[iconIndex][0], x + 8 + 24 + 10, y + 4, 20);
                int optionMode = 0;
                for (int i = 0; i < 2; i++) {
                    int optionX = 10;
                    int optionY = y + height - bodyFontHeight - 8;
                    if (i == 1) {
                        optionMode = 2;
                    }
                    switch (optionMode) {

                        case 0:
                            text = "使用";
                            break;
                        case 1:
                            text = "卸下";
                            break;
                        case 2:
                            text = "取消";
                            break;
                        case 3:
                            text = "升级";
                            break;
                    }
                    graphics.drawString(text, optionX, optionY, 20);
                }
                break;
            }
        }
        graphics.setColor(savedColor);
    }

    /**
     * Acts only while the attacker's spawnState is 1. The hit test compares frame centers within
     * 30 px, then checks sample points inside the attacker's frame against the target.
     */
    public void monsterAttack(Actor actor) {
        // Actors with speedBase 4 and killed actors never attack.
        if (actor.speedBase == 4 || actor.killed) {
            return;
        }
        if (actor.spawnState == 1) {
            int centerY = actor.offsetY + actor.frameH / 2;
            int centerX = actor.offsetX + actor.frameW / 2;
            for (int i = 0; i < actorCount; i++) {
                // Monsters (kind 5 and up) return after the first actor below, which is slot 0,
                // the player. So monsters only ever test against the player.
                if (actor.kind >= 5) {
                    int otherY = actors[i].offsetY + actors[i].frameH / 2;
                    int otherX = actors[i].offsetX + actors[i].frameW / 2;
                    // Example: centers at (60, 80) and (85, 100) are 25 and 20 px apart, both
                    // within 30, so the point tests run.
                    if ((!actors[i].killed) && (actors[i] != actor) &&
                            (Math.abs(centerY - otherY) <= 30) && (Math.abs(centerX - otherX) <= 30) && (isOnScreen(actors[i]))) {
                        int hitAny = 0;
                        byte savedState = actor.state;
                        hitCheck:
                        {
                            // States 5 and 7 test points in the left half of the frame and then
                            // also fall through to the right-half test below. States 6 and 8 test
                            // only the right half. Any other state skips the attack.
                            switch (savedState) {
                                case 5:
                                case 7: {
                                    if (!actors[i].containsPoint(actor.offsetX, actor.offsetY)
                                            && !actors[i].containsPoint(actor.offsetX + actor.frameW / 4, actor.offsetY)
                                            && !actors[i].containsPoint(actor.offsetX + actor.frameW / 2, actor.offsetY)
                                            && !actors[i].containsPoint(actor.offsetX, actor.offsetY + actor.frameH / 2)
                                            && !actors[i].containsPoint(actor.offsetX + actor.frameW / 4, actor.offsetY + actor.frameH / 2)
                                            && !actors[i].containsPoint(actor.offsetX + actor.frameW / 2, actor.offsetY + actor.frameH / 2)
                                            && !actors[i].containsPoint(actor.offsetX, actor.offsetY + actor.frameH * 2 / 3)
                                            && !actors[i].containsPoint(actor.offsetX + actor.frameW / 4, actor.offsetY + actor.frameH * 2 / 3)
                                            && !actors[i].containsPoint(actor.offsetX + actor.frameW / 2, actor.offsetY + actor.frameH * 2 / 3)) {
                                        break;
                                    }
                                    // Damage is attack minus defense. When that is 0 or less, a
                                    // random 3 to 7 is used instead, so every hit does some
                                    // damage.
                                    int damage = actor.attack - actors[i].defense;
                                    if (damage <= 0) {
                                        damage = (random.nextInt() >>> 1) % 5 + 3;
                                    }
                                    // Outside frames 101 to 199 of its cycle, a kind-11 hit also
                                    // knocks the player one step in the attacker's direction,
                                    // using the normal move and camera path.
                                    if ((actor.kind == 11) && (actors[i].kind == 0) && ((frameCount % 400 <= 100) || (frameCount % 400 >= 200))) {
                                        byte savedPlayerState = player.state;
                                        player.setState(savedState);
                                        for (int j = 0; j < player.frameRange.length; j++) {
                                            player.setMirroredState(player.frameRange[j]);
                                            if (canMove(player)) {
                                                moveActorCamera(player.frameRange[j]);
                                            }
                                        }
                                        player.setState(savedPlayerState);
                                    }
                                    // Damage applies on every frame the points overlap, since
                                    // monsterAttack runs every frame in play.
                                    actors[i].hp -= damage;
                                    hitAny = 1;
                                    break;
                                }
                                case 6:
                                case 8:
                                    break;
                                default:
                                    break hitCheck;
                            }
                            if ((actors[i].containsPoint(actor.offsetX + actor.frameW / 2, actor.offsetY)) || (actors[i].containsPoint(actor.offsetX + actor.frameW * 3 / 4, actor.offsetY)) || (actors[i].containsPoint(actor.offsetX + actor.frameW, actor.offsetY)) || (actors[i].containsPoint(actor.offsetX, actor.offsetY + actor.frameH / 2)) || (actors[i].containsPoint(actor.offsetX + actor.frameW * 3 / 4, actor.offsetY + actor.frameH / 2)) || (actors[i].containsPoint(actor.offsetX + actor.frameW, actor.offsetY + actor.frameH / 2)) || (actors[i].containsPoint(actor.offsetX, actor.offsetY + actor.frameH * 2 / 3)) || (actors[i].containsPoint(actor.offsetX + actor.frameW * 3 / 4, actor.offsetY + actor.frameH * 2 / 3)) || (actors[i].containsPoint(actor.offsetX + actor.frameW, actor.offsetY + actor.frameH * 2 / 3))) {

                                int damage = actor.attack - actors[i].defense;
                                if (damage <= 0) {
                                    damage = (random.nextInt() >>> 1) % 5 + 3;
                                }
                                if ((actor.kind == 11) && (actors[i].kind == 0) && ((frameCount % 400 <= 100) || (frameCount % 400 >= 200))) {
                                    byte savedPlayerState = player.state;
                                    player.setState(savedState);
                                    for (int j = 0; j < player.frameRange.length; j++) {
                                        player.setMirroredState(player.frameRange[j]);
                                        if (canMove(player)) {
                                            moveActorCamera(player.frameRange[j]);
                                        }
                                    }
                                    player.setState(savedPlayerState);
                                }
                                actors[i].hp -= damage;
                                hitAny = 1;
                            }
                        }
                        if (hitAny != 0) {
                            // Only hp below 0 counts as death. Exactly 0 does not. Kind 0 is never
                            // marked killed. The player's death starts the defeat box (state 13).
                            if (actors[i].hp < 0) {
                                actors[i].hp = 0;
                                if (actors[i].kind != 0) {
                                    actors[i].killed = true;
                                }
                                if (actors[i] == player) {
                                    showGameDialog(0);
                                }
                            } else {
                                // lastDamage records the attacker's attack value, not the damage
                                // dealt.
                                actors[i].lastDamage = actor.attack;
                            }
                        }
                    }
                    if (actor != player) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Experience gained equals the defeated actor's attack. Energy goes up by 5, capped at 100 by
     * addEnergy.
     */
    public void dropLoot(Actor actor) {
        actor.killed = true;
        player.exp += actor.attack;
        addEnergy(5);
        // Roll 0 to 9: 1, 3 or 4 (30%) awards a consumable, 2 (10%) awards equipment, and anything
        // else gives nothing.
        int roll = Math.abs(random.nextInt()) % 10;
        if ((roll == 1) || (roll == 3) || (roll == 4)) {
            // Bag slots store id + 1 so that 0 can mean empty.
            int index = Math.abs(random.nextInt()) % lootItemIds.length;

            try {
                // The label shows the consumable's name once it is stored. addConsumable returns
                // true whenever the bag has any slots.
                if (addConsumable((byte) (lootItemIds[index] + 1))) {
                    player.label = "得到" + consumableTable[(lootItemIds[index])][0];
                }
            } catch (Exception ex) {
            }
        } else if (roll == 2) {
            // Equipment drops are limited to the ids listed in lootEquipIds.
            int index = Math.abs(random.nextInt()) % lootEquipIds.length;
            addToInventory((byte) (lootEquipIds[index] + 1));
            // The label shows the equipment's name. addToInventory always stores the item,
            // dropping the oldest one when the inventory is full.
            player.label = "得到" + itemTable[lootEquipIds[index]][1];
        }
        int leveled = 0;
        // Raises at most one level per kill, since tryLevelUp checks once.
        if (tryLevelUp(player.level)) {
            player.label = "升级！！！";
            leveled = 1;
        }
        if ((roll <= 4) || (leveled != 0)) {
            if (player.resetAt >= 20) {
                player.resetAt = 0;
            }
        }
    }

    /**
     * Reuses the first empty slot below effectCount before growing the list. effectCount only
     * shrinks in clearEffects, and the array holds 200.
     */
    public void addEffect(Projectile effect) {
        int placed = 0;
        for (int i = 0; i < effectCount; i++) {
            if (effects[i] == null) {
                effects[i] = effect;
                placed = 1;
                break;
            }
        }
        if (placed == 0) {
            effects[effectCount] = effect;
            effectCount += 1;
        }
    }

    public void showMessage(String text, boolean flag) {
        // state 12 draws the message in the dialog frame
        showGameDialog(-2);
        // Wrapped to screenWidth - 20 and shown until any key is pressed. Mode 4 keeps runScript
        // from advancing in the meantime.
        pagedText = wrapText(text, screenWidth - 20);
        this.dialogHidesHud = flag;
        gameState = 12;
        setScriptMode((byte) 4);
    }

    /**
     * Copies the visible window of the inventory into the backpack view. start must be at most
     * inventory.length - backpackItems.length (33).
     */
    public void loadBackpackPage(int start) {
        for (int i = 0; i < backpackItems.length; i++) {
            backpackItems[i] = inventory[(start + i)];
        }
    }

    /**
     * start is a row times 3 and must be at most 27, so nine slots fit in itemBag.
     */
    public void loadItemPage(int start) {
        for (int i = 0; i < itemPage.length; i++) {
            itemPage[i] = itemBag[(start + i)];
        }
    }

    public void confirmUse() {
        // The dialog's frame images are freed whichever option is chosen.
        dialogFrames = null;
        System.gc();
        switch (gameState) {
            case 18:
                if (actionChoice == 0) {
                    boolean usable;
                    if (equipCursor < 4) {
                        // A worn slot is taken off. A backpack cell is equipped by its visible
                        // index.
                        usable = unequipItem(equipCursor);
                    } else {
                        usable = equipItem(backpackCursor - backpackScroll);
                    }
                    if (!usable) {
                        // Any failure shows the level message in state 30, which returns to the
                        // equipment panel.
                        showGameDialog(2);
                    } else {
                        gameState = 17;
                    }
                } else {
                    gameState = 17;
                }
                break;
            case 21:
                if (actionChoice == 0) {
                    useConsumable(itemPage[(itemCursor - itemScroll * 3)] - 1);
                    // The item is used up: its slot is cleared and the page reloaded.
                    itemBag[itemCursor] = 0;
                    loadItemPage(itemScroll * 3);
                }
                gameState = 20;
                break;
        }
    }

    /**
     * Takes a worn item off into the first free inventory slot and removes its bonuses. Returns
     * false when the inventory is full, and nothing changes.
     */
    public boolean unequipItem(int slot) {
        int placed = 0;
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == 0) {
                inventory[i] = wornItems[slot];
                // Slot 1 holds the weapon, so removing it resets weaponType.
                if (slot == 1) {
                    player.weaponType = 0;
                }
                placed = 1;
                break;
            }
        }
        if (placed != 0) {
            // The bonuses are removed using the item still in the slot, before the slot is
            // cleared.
            applyEquipStats(wornItems[slot] - 1, -1);
            wornItems[slot] = 0;
            loadBackpackPage(backpackScroll);
            return true;
        }
        return false;
    }

    /**
     * Column 0 of the equipment table names the worn slot. Column 6 is the level needed. A lower
     * level returns false and the caller shows the level message.
     */
    public boolean equipItem(int slot) {
        // Column 0 gives the worn slot this item belongs to.
        int itemId = equipStatTable[backpackItems[slot] - 1][0];
        if (player.level >= equipStatTable[(backpackItems[slot] - 1)][6]) {
            if (wornItems[itemId] == 0) {
                wornItems[itemId] = backpackItems[slot];
                // When the slot is already used, the worn item is swapped back into the same
                // inventory cell, so nothing is lost.
                inventory[backpackCursor] = 0;
                applyEquipStats(wornItems[itemId] - 1, 1);
            } else {
                byte previous = wornItems[itemId];
                applyEquipStats(wornItems[itemId] - 1, -1);
                wornItems[itemId] = backpackItems[slot];
                inventory[backpackCursor] = previous;
                applyEquipStats(wornItems[itemId] - 1, 1);
            }
            // Only weapon ids 5 to 7 set a weaponType (1 to 3). Other weapons leave it unchanged.
            if ((itemId == 1) && (wornItems[itemId] - 1 >= 5) && (wornItems[itemId] - 1 <= 7)) {
                // Example: item id 6 in the weapon slot gives weaponType 2.
                player.weaponType = (wornItems[itemId] - 1 - 4);
            }
            // The backpack view is refreshed because inventory has changed under it.
            loadBackpackPage(backpackScroll);
            return true;
        }
        return false;
    }

    /**
     * Adds (sign 1) or removes (sign -1) an item's bonuses. Calls must be paired for the stats to
     * return to their base values. The weapon slot changes attack only. Every other slot changes
     * max hp, defense and max energy.
     */
    public void applyEquipStats(int index, int sign) {
        // Example: adding item 9, which belongs to slot 2, raises max hp by 15, defense by 35 and
        // max energy by 8.
        switch (equipStatTable[index][0]) {
            case 0:
            case 2:
            case 3:
                player.maxHp += sign * equipStatTable[index][1];
                player.defense += sign * equipStatTable[index][3];
                player.maxEnergy += sign * equipStatTable[index][4];
                break;
            case 1:
                player.attack += sign * equipStatTable[index][2];
                break;
        }
    }

    /**
     * Type 0 restores hp from column 1. Type 1 adds energy from column 4.
     */
    public void useConsumable(int index) {
        switch (potionTable[index][0]) {
            case 0:
                healPlayer(potionTable[index][1]);
                break;
            case 1:
                addEnergy(potionTable[index][4]);
                break;
        }
    }

    /**
     * Clamps hp to between 0 and maxHp.
     */
    public void healPlayer(int amount) {
        player.hp += amount;
        if (player.hp > player.maxHp) {
            player.hp = player.maxHp;
        } else if (player.hp < 0) {
            player.hp = 0;
        }
    }

    /**
     * Clamps energy to between 0 and 100.
     */
    public void addEnergy(int amount) {
        player.energy += amount;
        if (player.energy > 100) {
            player.energy = 100;
        } else if (player.energy < 0) {
            player.energy = 0;
        }
    }

    /**
     * When every slot is full, slot 0's item is used up through useConsumable and then
     * overwritten, so a pickup is never refused.
     */
    public boolean addConsumable(byte item) {
        for (int i = 0; i < itemBag.length; i++) {
            if (itemBag[i] == 0) {
                itemBag[i] = item;
                return true;
            }
            // Reached only when slot i is occupied and is the last slot, so every slot is full.
            if (i + 1 == itemBag.length) {
                useConsumable(itemBag[0] - 1);
                itemBag[0] = item;
                return true;
            }
        }
        return false;
    }

    /**
     * When the inventory is full, every item shifts left by one, the first is dropped, and the new
     * item goes into the last slot.
     */
    public void addToInventory(byte item) {
        for (int i = 0; i < inventory.length; i++) {
            if (inventory[i] == 0) {
                inventory[i] = item;
                break;
            }
            if (i + 1 == inventory.length) {
                // Example with all 36 slots full: slot 0 is dropped, slots 1 to 35 move to 0 to
                // 34, and the new item lands in 35.
                for (int j = 0; j < inventory.length; j++) {
                    if (j + 1 == inventory.length) {
                        inventory[j] = item;
                        break;
                    }
                    inventory[j] = inventory[(j + 1)];
                }
            }
        }
    }

    /**
     * Each of the level - 1 terms uses the target level, not i, so the total is (level - 1) *
     * f(level). Here f(L) = 20 + (L/10) * 100 + (L%10) * (10 + (L/10) * 10). Examples: level 2
     * needs 40, level 3 needs 2 * 50 = 100, and level 12 needs 11 * 160 = 1760.
     */
    public int expForLevel(int level) {
        int total = 0;
        for (int i = 1; i < level; i++) {
            // Level 1 and below give 0, since the loop does not run.
            total += (20 + level / 10 * 100 + (level - level / 10 * 10) * (10 + level / 10 * 10));
        }
        return total;
    }

    /**
     * Experience is cumulative and never deducted. The threshold is the total for the player's
     * current level.
     */
    public boolean tryLevelUp(int level) {
        // The threshold is recomputed from the current level on every call. Example: level 2 with
        // 45 exp passes 40 and becomes level 3.
        player.nextLevelExp = expForLevel(player.level);
        if (player.exp < player.nextLevelExp) {
            return false;
        }
        player.level += 1;
        // take off equipment bonuses while the base stats grow
        byte[] saved = new byte[4];
        for (int i = 0; i < 4; i++) {
            saved[i] = wornItems[i];
            if (wornItems[i] > 0) {
                applyEquipStats(wornItems[i] - 1, -1);
            }
        }
        // Growth uses the level before the increment. Example: level 5 adds 20 + 100/10 = 30 max
        // hp and 10 + 50/10 = 15 max mana.
        player.maxHp += (20 + 20 * level / 10);
        player.maxMana += (10 + 10 * level / 10);
        player.attack += 1;
        player.defense += 1;
        // hp and mana are refilled before the equipment bonuses come back, so hp ends at the
        // unequipped maximum. Example: base max hp 100 with +20 from gear, at level 5, gives max
        // hp 150 and hp 130.
        player.hp = player.maxHp;
        player.mana = player.maxMana;
        for (int i = 0; i < 4; i++) {
            if (saved[i] > 0) {
                applyEquipStats(saved[i] - 1, 1);
            }
        }
        return true;
    }

    /**
     * Starts the energy attack: four random digits from 0 to 9 must be typed within 80 frames.
     * Entered digits start at -1, meaning nothing typed yet.
     */
    public void startDigitPuzzle() {
        inputLocked = true;
        isDigitPuzzle = true;
        digitHoldTime = 0;
        puzzleStage = 0;
        circleRadius = 0;
        digitIndex = 0;
        this.inputDigits[3] = -1;
        this.inputDigits[2] = -1;
        this.inputDigits[1] = -1;
        this.inputDigits[0] = -1;
        for (int i = 0; i < 4; i++) {
            attackDigits[i] = ((byte) (Math.abs(random.nextInt()) % 10));
        }
        letterboxHeight = 0;
        puzzleImages = new Image[1];
        // Loaded from application resources. If the file is missing, the effects are created with
        // a null image.
        puzzleImages[0] = loadImage("/mg9.png");
    }

    /**
     * Driven from paint every frame. Stage 0 grows the black bars and takes input. Stage 1 grows a
     * circle. Stages 2 to 19 spawn effects. Stage 20 ends the attack.
     */
    public void updateDigitPuzzle() {
        if (isDigitPuzzle) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (puzzleStage == 0) {
                // The bars grow 5 px per frame and stop at 30 px, which takes 6 frames. Digit
                // input opens only after that.
                if (letterboxHeight < 30) {
                    letterboxHeight += letterboxStep;
                }
                if (letterboxHeight >= 30) {
                    puzzleActive = true;
                    if (digitHoldTime < 80) {
                        digitHoldTime += 1;
                    } else {
                        endDigitPuzzle();
                    }
                    // Only the digit at digitIndex is checked. A match moves on to the next digit.
                    // A wrong digit ends the puzzle without setting digitPuzzleDone, so no damage
                    // is dealt.
                    if (inputDigits[digitIndex] == attackDigits[digitIndex]) {
                        digitIndex += 1;
                        if (digitIndex > 3) {
                            puzzleStage = 1;
                            digitPuzzleDone = true;
                            digitIndex = 0;
                        }
                    } else if ((digitIndex == 0 && inputDigits[digitIndex] != -1) || (inputDigits[digitIndex] != attackDigits[digitIndex] && inputDigits[digitIndex] != -1)) {
                        endDigitPuzzle();
                    }
                }
            } else {
                graphics.setColor(16777215);
                if (puzzleStage == 1) {
                    // The circle grows 20 px per frame until it reaches half the screen height.
                    // Example: 128 px needs 64, reached after 4 frames at 80.
                    if (circleRadius >= screenHeight / 2) {
                        puzzleStage = 2;
                    } else {
                        circleRadius += circleStep;
                        graphics.drawArc(player.offsetX + mapOffsetX + player.frameW / 2 - circleRadius / 2, player.offsetY + mapOffsetY + player.frameH / 2 - circleRadius / 2, circleRadius, circleRadius, 0, 360);
                    }
                } else if (puzzleStage >= 2 && puzzleStage < 20) {
                    puzzleStage++;

                    // Four effects are added on each even stage, from 4 to 20: nine waves, 36
                    // effects.
                    if (puzzleStage % 2 == 0) {
                        for (int i = 0; i < 4; i++) {
                            // x falls between offsetX - 127 and offsetX - 1 on a 128 px screen,
                            // and y the same way, because nextInt() % 64 can be negative.
                            addEffect(new Projectile(puzzleImages[0], player.offsetX + random.nextInt() % (screenWidth / 2) - screenWidth / 2, player.offsetY + random.nextInt() % (screenHeight / 2) - screenHeight / 2, 0, 13, player.side, (byte) 1, player));
                        }
                    }
                } else if (puzzleStage >= 20) {
                    endDigitPuzzle();
                }
            }
        }
    }

    /**
     * Energy is spent whether the puzzle succeeded or failed.
     */
    public void endDigitPuzzle() {
        isDigitPuzzle = false;
        puzzleImages = null;
        System.gc();
        inputLocked = false;
        puzzleActive = false;
        letterboxHeight = 0;
        player.energy = 0;

        for (int i = 0; i < actorCount; i++) {
            if (digitPuzzleDone && (actors[i].kind >= 5) && (actors[i].kind <= 13) && (!actors[i].killed) && (isOnScreen(actors[i]))) {
                // On success, every on-screen living monster of kind 5 to 13 takes three times
                // (player attack - defense). Example: attack 30 against defense 10 takes 60 hp.
                actors[i].hp -= 3 * (player.attack - actors[i].defense);
                if (actors[i].hp < 0) {
                    actors[i].hp = 0;
                    if (actors[i].kind != 0) {
                        actors[i].killed = true;
                    }
                    player.exp += actors[i].attack;
                    // Each kill may raise at most one level. The result is not used.
                    if (tryLevelUp(player.level)) {
                    }
                } else {
                    actors[i].lastDamage = player.attack;
                    if (actors[i].flashTicks >= 20) {
                        actors[i].flashTicks = 0;
                    }
                }
            }
        }
        digitPuzzleDone = false;
    }
}
