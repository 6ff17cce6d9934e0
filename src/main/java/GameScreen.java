/*
 * Runs a shooting game on one full-screen canvas. A worker thread started by the constructor polls
 * screenState every 250 ms: it loads resources behind the logo, blinks the title and help, ticks
 * the game and scrolls the ending, while paint draws whatever screenState and, in the game,
 * playState select. Keys go to chooseLanguage until a language is loaded, then to processKey,
 * which remaps number keys to negative codes and routes by screenState. In the game, startLevel
 * fills spawnSequence and the slot map, tickGame spawns targets and moves the item, and the check
 * methods open banners and message pages under playState 2. Settings and six high scores persist
 * as numbered records in the record store named "record".
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so its own thread can run the game loop. That thread and the platform's key
 * and paint callbacks read and write the same fields, and inTick is the only flag that marks a
 * running aiming tick.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Used only when main menu entry 5 builds the VservManager.
     */
    private Midlet midlet;
    private Thread gameThread;
    
    /**
     * Pause menu row from 0 to 5. handlePauseKey wraps it modulo 6, and paint draws the two scope
     * markers 25 px lower per row.
     */
    private int selectedIndex;
    /**
     * Six entries kept in descending order by insertScore, stored as records 5 to 10 by
     * loadRecords and saveScores.
     */
    protected int[] highScores = new int[6];
    
    /**
     * Nonzero while the game was left through the pause screen, so help, score, sound and about
     * return to the pause menu instead of the main menu. pauseGame and the -22 pause key set it;
     * pause entry 5, leaving mission select, main menu entry 2 and painting a finished run's score
     * clear it.
     */
    private int returnToGame = 0;
    
    public int screenWidth; // current screen width
    public int screenHeight; // current screen height
    
    protected Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    protected Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    
    /**
     * Recomputed as two menu rows on each main menu paint, so the initial value is replaced before
     * it is used.
     */
    private int menuYOffset = 86;
    
    /**
     * Created by loadMusic in the order of musicNames. The array index is the track number passed
     * to playTrack: 0 plays on the title, 1 on an item hit and 2 on the ending.
     */
    private Player[] players = new Player[3];
    
    private static String[] musicNames = { "title", "hit", "end" };
	
    /**
     * Index of the player stopTrack stops; updated only when playTrack starts a player.
     */
    private int currentTrack;
    
    /**
     * Number of the running level, 0 to 6. startLevel sets it after the level's setup, and many
     * checks below branch on it.
     */
    public int level;
    /**
     * Index of the last spawned triple in spawnSequence. startLevel sets it to -1, and
     * spawnTargets advances it before reading.
     */
    public int spawnIndex;
    /**
     * Count of correct in-order hits in levels 1, 2 and 5, and also the current entry on the route
     * mini map.
     */
    public int progress;
    /**
     * Counter of timed levels: startLevel gives 60 in level 2 and 90 in level 5, tickTimer lowers
     * it, and a value below zero opens the time-out banner.
     */
    public int timeLeft;
    /**
     * Counts ticks up to 3 before timeLeft drops by one.
     */
    public int timerTick;
    /**
     * Ticks left until spawnTargets reads the next triple. A negative value stops spawning for the
     * rest of the level.
     */
    public int delayTicks;
    /**
     * Number of usable slots, rows * 4; random spawns pick slots below it.
     */
    public int slotCount;
    /**
     * Targets now on the map. Cooldown and threat advance only while it is above zero.
     */
    public int activeTargets;
    /**
     * Counted up by threat failures in both views and shown on the summary page.
     */
    public int timesStruck;
    /**
     * Counted up when the attached figure's pose reaches 6 and on a level 4 miss, and shown on the
     * summary page.
     */
    public int hostageHits;
    /**
     * Nonzero in levels 1, 2 and 5. It enables number key 7 for the route mini map and draws its
     * icon on the map.
     */
    public int hasRouteMap;
    /**
     * 1 in levels 2 and 5, where tickTimer runs and a negative timeLeft ends the round.
     */
    public int isTimed;
    /**
     * Ticks before threat may rise. spawnTargets, loseTargetLife and the summary page reset it to
     * 60, and it falls in both map and aiming ticks. Under 22 it limits new paths to phases 0 and
     * 1.
     */
    public int cooldown;
    /**
     * Danger level of the current target. drawGameField shows warning sprites at some values below
     * 8.
     */
    public int threat;
    /**
     * playState to resume after the summary page: 0 after a map failure, 1 after an aiming-view
     * failure.
     */
    public int pendingAction;
    /**
     * Extra lives of the level 6 item, 3 at start. loseTargetLife spends one per finished hit
     * animation, and drawGameField draws one icon for each.
     */
    public int targetLives;

    /**
     * Sprite sheets filled by loadImages; drawSprite cuts regions from them by source rectangle. A
     * failed load leaves the field null.
     */
    private Image characterImage1;
    private Image characterImage2;
    private Image characterImage3;
    private Image characterImage4;
    private Image characterImage5;
    private Image characterImage6;
    private Image dialogImage;
    private Image scopeImage;
    private Image searchImage;
    private Image titleImage;
    private Image windowImage;
    private Image logoImage;
    private Image aboutImage;
    private Image scopeModeImage;
    /**
     * gameBgImage and innerBgImage come from loadLogos, which runs before the logo screen, so they
     * are loaded before any map or panel is drawn.
     */
    private Image gameBgImage;
    private Image innerBgImage;
    
    /**
     * Shared cursor: main menu row 0 to 5 and mission select entry 0 or 1. drawMessage also sets
     * it to 1 on some pages, and several back paths set it to the entry to highlight.
     */
    public int menuIndex;
    /**
     * 1 shows the finished run's score on screen 3, and 0 shows the high-score table.
     */
    private int scoreMode;
    /**
     * 0 map, 1 aiming view, 2 banner or message page. Only setPlayState writes it, after preparing
     * the new view.
     */
    public int playState;
    
    /**
     * Opened and closed within each load or save method, and not held open between them.
     */
    private RecordStore recordStore;
    /**
     * Read from record 1. Mission select keeps its second entry locked while this is not 1.
     */
    private int trainingDone;
    /**
     * 0 means music plays: playTrack starts a player only when this is 0, and the sound screen
     * toggles it between 0 and 1.
     */
    private int musicOn;
    /**
     * sfxOn and vibrationOn are only loaded, given defaults and saved here.
     */
    private int sfxOn;
    private int vibrationOn;
    /**
     * Height of the play area, equal to screenHeight. Game drawing and hit tests use its half as
     * the vertical centre.
     */
    public int gameHeight;
    /**
     * Map cursor column 0 to 3. cursorRow counts rows from the bottom, 0 to rows - 1, and
     * setPlayState turns the pair into a slot index.
     */
    public int cursorCol;
    public int cursorRow;
    /**
     * Offset of the aiming window, changed in 4 px steps by the direction keys; selectSlot resets
     * it to 0.
     */
    public int shiftX;
    public int shiftY;
    /**
     * Random jitter set again on every advanceStep: shakeX from -2 to 1, shakeY from -4 to 3.
     */
    public int shakeX;
    public int shakeY;
    /**
     * Map rows of the current level from rowCounts; the slot grid is rows x 4.
     */
    public int rows;
    /**
     * Vertical offset of the map. setPlayState resets it, and the draw methods step it by 30 px to
     * keep the cursor row on screen.
     */
    public int scrollY;
    public int score;
    /**
     * Nine-byte scratch buffer. The writers fill its first four bytes, and every record is stored
     * at the buffer's full length. loadRecords may replace it with a record's own array.
     */
    private byte[] recordBuffer = new byte[9];
    private Random random = new Random();
    /**
     * Screen id: 16 language choice, 7 logo, 0 title, 1 main menu, 2 mission select, 3 score, 5
     * pause, 6 sound, 10 help, 11 ending, 12 about, 13 game. run, paint and processKey all branch
     * on it.
     */
    private int screenState;
    /**
     * Kind of item in the selected slot, taken from slotToType; -1 when the slot is empty or its
     * target is gone.
     */
    public int itemType;
    /**
     * Item frame: 0 to 2 while moving, while 3 starts a hit animation and 6 ends it. Path values
     * of 20 mark a pause point and are turned into 2.
     */
    public int animFrame;
    /**
     * Item position relative to the window centre. baseX and baseY are the start point from
     * computePositions, and the path tables add to them.
     */
    public int spriteOffsetX;
    public int spriteOffsetY;
    public int baseX;
    public int baseY;
    /**
     * Taken from slotToAttach. -1 means the item has no attached figure; otherwise the figure is
     * drawn at anchorX, anchorY and can be hit.
     */
    public int attachDir;
    /**
     * Attached figure's frame: 1 or 2 while idle, 3 after it is hit, and 6 ends the round through
     * checkLevelEvents.
     */
    public int pose;
    public int anchorX;
    public int anchorY;
    public int anchorBaseX;
    /**
     * Step 0 to 14 along the current 15-step path.
     */
    public int stepCount;
    /**
     * Path variant 0 to 3. Phases 0 and 1 select one half of a path table, and 2 and 3 reuse those
     * halves mirrored.
     */
    public int phase;
    /**
     * Window centre in screen coordinates from the last drawGameField call. checkHit uses these
     * values, so hit tests follow what was last painted, shake included.
     */
    public int centerX;
    public int centerY;
    /**
     * Step range in which drawGameField shows a countdown, set from countdownStarts when a path
     * starts.
     */
    public int countdownStart;
    public int countdownEnd;
    /**
     * 1 when fire was pressed with full charge; the worker thread then runs performShot on its
     * next aiming tick.
     */
    public int firePending;
	
    /**
     * -1 draws no shot flash; 1 to 3 pick the sprite drawFlash shows while performShot runs.
     */
    public int flashPhase = -1;
    /**
     * Shot readiness 0 to 4. raiseCharge adds one per aiming tick, and firing needs 4.
     */
    public int charge;
    /**
     * Slot index 0 to 27 of the window being aimed at. slotGroup is its columnOf value and picks
     * the window cover and the hit rectangle.
     */
    public int selectedSlot;
    public int slotGroup;
    /**
     * True between keyPressed and keyReleased. While it holds, each aiming tick repeats the
     * direction stored in lastKey.
     */
    private boolean keyHeld;
    private int lastKey;
    /**
     * Counter with two uses: loadImage adds one per image so run can tell when the logo's loads
     * are done, and title and help toggle it between 0 and 1.
     */
    public int blink;
    /**
     * Aiming ticks left before -8 may switch views again; each switch sets 6.
     */
    private int keyCooldown;
    /**
     * Spare lives against threats of itemType 1 and 5; drawGameField shows one icon per life at
     * the bottom.
     */
    public int lives;
    
    /**
     * Slot chosen by pickHighlightSlot for the map marker.
     */
    private int highlightSlot;
    /**
     * Ticks left on the current banner. advanceSubState counts it down and moves on at 0.
     */
    public int stateTicks;
    /**
     * Page id under playState 2: 0 the level-won banner, 1, 2, 3 and 8 failure banners, 9 the
     * summary, 6 the route mini map, and 4, 5, 7, 10, 11 and 12 message pages.
     */
    public int subState;
    /**
     * Current message page. drawMessage picks its text from it, and keys move it between
     * scrollStart and scrollEnd.
     */
    public int animPos;
    public int scrollStart;
    public int scrollEnd;
    /**
     * Level bonus: 1000 at each level start, minus one per game tick down to 0, and added to score
     * when the level is won.
     */
    public int bonusValue;
    private int isLocked;
    /**
     * itemType at the last slot selection or target removal. performShot checks it for the hit
     * sound in level 5.
     */
    private int lastTypeSeen = 0;
    /**
     * Indexed by a slot's content code 0 to 7: slotToType gives the itemType and slotToAttach the
     * attachDir.
     */
    public static final int[] slotToType = { 0, 0, 1, 2, 2, 3, 4, 5 };
    public static final int[] slotToAttach = { -1, 0, -1, -1, 0, -1, 0, 0 };
    /**
     * Filled with strings[20] to strings[25] by loadMenuLabels once a language is loaded.
     */
    public static final String[] menuLabels = new String[6];
    /**
     * Two entries per itemType, read at itemType * 2 + phase % 2.
     */
    public static final int[] countdownStarts = { 1, 3, 2, 1, 2, 4, 0, 0, 0, 0, 3, 3 };
    
    /**
     * One entry per slot, 28 for up to 7 rows of 4. Each value 0 to 4 is the window's slotGroup
     * and its tile column in searchImage, and values above 2 shift the map icon 10 px right.
     */
    public static final int[] columnOf = { 0, 1, 0, 3, 2, 3, 2, 1, 2, 0, 3, 1, 0, 2, 2, 1, 3, 4, 4, 0, 1, 2, 3, 4, 4, 3, 0, 1 };
    
    /**
     * Movement paths as (dx, dy, frame) triples: 15 steps per half and two halves of 45 values,
     * read at stepCount * 3 + (phase % 2) * 45. movePathLeft serves itemType 0, movePathRight type
     * 5, movePathMid type 2 and movePathLow type 1; a frame of 20 marks a pause point.
     */
    public static final int[] movePathLeft = { -19, 0, 1, -15, 0, 1, -10, 0, 1, -6, 0, 1, -3, 0, 2, -3, 0, 2, -3, 0, 20,
		-6, 0, 1, -10, 0, 1, -15, 0, 1, -19, 0, 1, -15, 0, 1, -10, 0, 1, -15, 0, 1, -19, 0, 1, -19, 0, 1, -15, 0, 1, -19,
		0, 1, -19, 0, 1, -15, 0, 1, -10, 0, 1, -6, 0, 2, -3, 0, 2, -3, 0, 20, -1, 0, 1, -6, 0, 1, -10, 0, 1, -15, 0, 1,
		-15, 0, 1, -19, 0, 1 };
    
    public static final int[] movePathRight = { -41, 0, 1, -33, 0, 1, -24, 0, 2, -18, 0, 2, -11, 0, 1, -3, 0, 1, 5, 0,
		2, 12, 0, 2, 5, 0, 20, -3, 0, 1, -11, 0, 1, -18, 0, 2, -24, 0, 1, -33, 0, 1, -41, 0, 1, -41, 0, 1, -30, 0, 1, -20,
		0, 1, -9, 0, 1, 2, 0, 1, 12, 0, 1, 23, 0, 2, 33, 0, 2, 44, 0, 20, 54, 0, 1, 65, 0, 1, 75, 0, 1, 86, 0, 1, 96, 0, 1,
		107, 0, 1 };
    
    public static final int[] movePathMid = { -41, 0, 1, -33, 0, 1, -25, 0, 1, -18, 0, 1, -10, 0, 1, -3, 0, 2, 4, 0, 2, 12,
		0, 20, 4, 0, 1, -3, 0, 1, -10, 0, 1, -18, 0, 1, -25, 0, 1, -33, 0, 1, -41, 0, 1, -41, 0, 1, -33, 0, 1, -25, 0, 1,
		-18, 0, 1, -25, 0, 1, -18, 0, 1, -10, 0, 1, -3, 0, 2, 4, 0, 2, 4, 0, 20, -10, 0, 1, -18, 0, 1, -25, 0, 1, -33, 0, 1,
		-41, 0, 1 };
    
    public static final int[] movePathLow = { -22, 0, 1, -19, 0, 1, -16, 0, 1, -13, 0, 1, -10, 0, 1, -8, 0, 1, -1, 0, 1, 0,
		0, 20, -1, 0, 1, -7, 0, 1, -10, 0, 1, -13, 0, 1, -16, 0, 1, -20, 0, 1, -22, 0, 1, -31, 0, 2, -31, 0, 2, -30, 0, 2, -30,
		0, 2, -22, 0, 2, -15, 0, 2, -7, 0, 20, -15, 0, 2, -22, 0, 2, -30, 0, 2, -31, 0, 2, -23, 0, 2, -31, 0, 2, -23, 0, 2, -31,
		0, 2 };
    
    /**
     * Item hit boxes as (left, bottom, right, top) offsets, with four boxes per frame and two
     * frames per itemType. checkHit reads them at itemType * 32 + (animFrame - 1) * 16 + part * 4.
     */
    public static final int[] frameRects = { 0, 0, 10, -27, 8, -28, 19, -45, 11, 0, 17, -27, 0, 0, 0, 0, 1, 0, 12, -22, 12, -22,
		24, -40, 12, 0, 22, -22, 23, 0, 27, -21, 3, 0, 23, -4, 9, -5, 19, -16, 0, 0, 0, 0, 0, 0, 0, 0, 11, 0, 18,
		-8, 13, -22, 23, -36, 18, 0, 28, -21, 6, 0, 18, -21, 12, -19, 24, -39, 13, 0, 24, -18, 9, 0, 29, -18, 4, -3,
		33, -18, 12, -19, 24, -39, 13, 0, 24, -18, 9, 0, 29, -18, 4, -3, 33, -18, 6, -30, 19, -43, 9, 0, 16, -29, 2,
		0, 24, -23, 0, 0, 0, 0, 6, -30, 19, -43, 9, 0, 16, -29, 2, 0, 24, -23, 0, 0, 0, 0, 1, -39, 11, -47, 1, -48,
		11, -57, 12, -39, 21, -57, 0, 0, 0, 0, 1, -39, 11, -47, 1, -48, 11, -57, 12, -39, 21, -57, 0, 0, 0, 0, 19,
		-29, 33, -48, 19, 0, 33, -28, 8, 0, 41, -25, 6, -11, 11, -23, 23, -31, 36, -49, 16, 0, 41, -30, 4, -13, 48,
		-30, 14, -5, 43, -12 };
    
    /**
     * Triples of (content, slot, delay). The reference is final, but startLevel and spawnTargets
     * rewrite the contents.
     */
    public static final int[] spawnSequence = { 1, -1, 20, 4, -1, 20, 2, -1, 20, 1, -1, 20, 2, -1, 20, 3, -1, 10, 1, -1, 5, 4, -1,
		10, 4, -1, 2, 0, -1, -1 };
	
    /**
     * Map rows per level: 4 in levels 0 to 2 and 6 from level 3 on.
     */
    public static final int[] rowCounts = { 4, 4, 4, 6, 6, 6, 6 };
	
    /**
     * Content code per slot, -1 for empty. startLevel clears all 28, spawnTargets fills them,
     * loseTargetLife frees them, and in level 5 the mini map marks route slots with 6.
     */
    public static final int[] slotContents = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1 };
    
    /**
     * One spawn sequence per level, 0 to 6, in the layout of spawnSequence.
     */
    public static final int[][] levelSequences = {
		{ 5, -1, 0, 5, -1, 0, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1 },
		{ 5, -1, 0, 5, -1, 0, 5, -1, 0, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1 },
		{ 5, -1, 0, 5, -1, 0, 5, -1, 0, 5, -1, 0, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1 },
		{ 1, -1, 0, 1, -1, 5, 1, -1, 20, 1, -1, 20, 1, -1, 20, 4, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1 },
		{ 1, -1, 0, 4, -1, 5, 4, -1, 20, 1, -1, 10, 1, -1, 20, 4, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1, 5, -1, -1 },
		{ 6, -1, 0, 6, -1, 0, 6, -1, 0, 6, -1, 0, 6, -1, 5, 1, -1, 10, 2, -1, 10, 2, -1, 10, 4, -1, 10, 4, -1, -1 },
		{ 7, 9, -1, 2, -1, -1, 2, -1, -1, 2, -1, -1, 5, 6, -1, 5, 6, -1, 5, 6, -1, 5, 6, -1, 5, 6, -1, 5, 6, -1 }
	};
    
    public static final int[] offsetTable = { 0, -34, -10, 1, -27, -15, 1, -10, -15, 3, 5, 14, 2, -10, 0, 1, 20, -15, 1, 2,
		-15, 0, -28, -10, 2, -3, 0, 3, 17, 14, 1, -3, -15, 0, 0, -10, 0, 10, -10, 2, -30, 0, 3, -4, 14, 2, 14, 0, 1, 12, -15,
		0, -3, -10, 0, -3, -10, 1, 1, -15, 2, 27, 0, 2, 26, 0, 1, 8, -15, 2, 4, 0, 1, 30, -15, 2, 23, 0, 3, -23, 14, 1, -3, -15 };
    
    /**
     * Two entries per level: the first and last message page (animPos) of its briefing.
     */
    public static final int[] briefingPages = { 6, 6, 8, 8, 10, 10, 12, 13, 14, 14, 16, 17, 18, 19 };
	
    /**
     * True while an aiming tick runs on the worker thread. The -8 key is ignored then, so the view
     * does not change in the middle of a tick.
     */
    private boolean inTick = false;
    
    /**
     * Rises as resources load: by one per image and five per music track, with fixed steps set in
     * loadImages.
     */
    int loadProgress;
    /**
     * Raw code of the last key press, kept before processKey remaps lastKey.
     */
    int lastKeyCode;
    
    protected int panelWidth;
    protected int panelHeight;
    
    protected final Font tinyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected final Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Lines per help or message page.
     */
    protected static int linesPerPage = 9;
    
    public String[] helpLines;
    public String[] messageLines;
    public String[] creditLines;
    
    /**
     * lastPageIndex is the last help page, (totalLines - 1) / linesPerPage. pageIndex is the help
     * page shown, and menuPage is the message page.
     */
    protected static int lastPageIndex = 0;
    protected static int totalLines = 0;
    protected static int pageIndex;
    protected static int menuPage;
    protected int langIndex;
    /**
     * 54 localized texts read in order by loadStrings; the code refers to them by index.
     */
    protected static String[] strings = new String[ 54 ];
    protected String[] langFiles;
    /**
     * Indices into langFiles of the files found, packed from the front. langCount says how many
     * are valid, and the rest stay -1.
     */
    protected int[] availableLangs;
    protected int langCount;
    static Hashtable configHashTable;
    
    /**
     * Sets screenState to 16 before starting the worker thread, so run waits until a language is
     * chosen. detectLanguages runs last; with a single language file it loads that file and sets
     * screenState 7 itself, which releases the wait.
     */
    public GameScreen( Midlet midlet )
    {
        Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
        Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
        this.helpLines = null;
        this.messageLines = null;
        this.creditLines = null;
        this.langIndex = -1;
        this.langFiles = new String[] { "/lang.en", "/lang.de", "/lang.es", "/lang.it", "/lang.fr" };
        this.availableLangs = new int[] { -1, -1, -1, -1, -1 };
        this.langCount = 0;
        // Full-screen mode is set before getWidth and getHeight are read, so the stored sizes are
        // those of the full-screen canvas.
        setFullScreenMode( true );
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.gameHeight = this.screenHeight;
        this.panelWidth = this.screenWidth;
        this.panelHeight = this.screenHeight;
        this.midlet = midlet;
        this.screenState = 16;
        startGameThread();
        // These zeros are what loadRecords stores as defaults in a fresh record store.
        for(int i = 0; i < 6; i++) {
            this.highScores[i] = 0;
        }
        detectLanguages();
    }
    
    /**
     * Starts the loop thread once; later calls do nothing while gameThread is set.
     */
    public final void startGameThread()
    {
        if( gameThread == null )
        {
            gameThread = new Thread( this );
            gameThread.start();
        }
    }
    
    protected final void showNotify()
    {
    }
    
    /**
     * Called when the canvas is hidden, so a running game drops into the pause menu.
     */
    protected final void hideNotify()
    {
        pauseGame();
    }
    
    /**
     * Stops music and, only from the game screen, remembers the game and opens the pause menu;
     * other screens stay as they are.
     */
    protected final void pauseGame()
    {
        stopTrack();
        if( screenState == 13 ) // Game
        {
            returnToGame = 1;
            setScreen( 5 ); // Pause
        }
    }
    
    /**
     * Worker loop: after the language wait it loads text, records and logo images, then polls
     * screenState every 250 ms.
     */
    public final void run()
    {
        // wait until a language has been chosen
        while( screenState == 16) {
            try{ Thread.sleep( 100 ); } catch(Exception e) {}
        }
        // These need strings, which chooseLanguage or detectLanguages load, so they run only after
        // the wait above.
        loadHelpText();
        loadRecords();
        loadLogos();
        // setScreen(7) also resets blink, which the logo case uses to count loaded images.
        setScreen( 7 ); // Logo
        while(true)
        {
            // Each pass sleeps 250 ms, so game ticks, title blink and ending scroll advance about
            // four times a second; aiming ticks add another 50 ms.
            sleepMs( 250 );
            System.gc();
            switch( screenState )
            {
                case 7: // Logo
                    loadImages();
                    loadMusic();
                    repaint();
                    System.gc();
                    // blink reaches 12 after the first loadImages pass, which makes twelve
                    // loadImage calls after setScreen(7) reset the count, and the title then
                    // opens.
                    if( blink == 12 )
                    {
                        sleepMs( 50 );
                        setScreen( 0 );
                    }
                    break;
                case 0: // Title
                    System.gc();
                    blink = (blink + 1) % 2;
                    repaint();
                    break;
                // tickGame does all game work and requests its own repaints.
                case 13: // Game
                    tickGame();
                    break;
                case 10: // Help
                    blink = (blink + 1) % 2;
                    repaint();
                    break;
                case 11: // Ending text scroll
                    animPos++;
                    repaint();
                    serviceRepaints();
                    // Credits scroll one step per pass. Seven steps past scrollEnd (85, set by
                    // setScreen(11)) the score screen opens, and a -5 key can leave from step 85
                    // on.
                    if( animPos >= scrollEnd + 7 )
                    {
                        stopTrack();
                        scoreMode = 1;
                        setScreen( 3 ); 
                    }
                    break;
            }
        }
    }
    
    /**
     * Plays only when musicOn is 0, and stops the running track first so one player sounds at a
     * time. Failures, such as from a player loadMusic did not create, are printed and ignored.
     */
    private void playTrack(int track)
    {
        try
        {
            if( musicOn == 0 ){
                stopTrack();
                players[ track ].start();
                currentTrack = track;
            }
        }
        catch( Exception e )
        {
            System.out.println("err : " + e);
        }
    }
    
    /**
     * Stops the last started track. Any failure is ignored, so a screen change goes on even when
     * audio fails.
     */
    private void stopTrack()
    {
        try
        {
            players[currentTrack].stop();
        }
        catch( Exception e )
        {
        }
    }
    
    /**
     * Record layout: 1 trainingDone, 2 musicOn, 3 sfxOn, 4 vibrationOn, and 5 to 10 the six high
     * scores. A new store numbers records from 1 in the order they are added, so the adds below
     * must keep this order. Fewer than 5 records counts as a fresh store, and defaults are
     * written. The save methods open the store without creating it, so this must have run first.
     */
    private void loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore( "record", true );
            int numRecords = recordStore.getNumRecords();
            if(numRecords < 5) {
                this.trainingDone = 0;
                this.musicOn = 0;
                this.sfxOn = 2;
                this.vibrationOn = 1;
                writeInt( recordBuffer, trainingDone, 0 );
                recordStore.addRecord( recordBuffer, 0, recordBuffer.length );
                writeInt( recordBuffer, musicOn, 0 );
                recordStore.addRecord( recordBuffer, 0, recordBuffer.length );
                writeInt( recordBuffer, sfxOn, 0 );
                recordStore.addRecord( recordBuffer, 0, recordBuffer.length );
                writeInt( recordBuffer, vibrationOn, 0 );
                recordStore.addRecord( recordBuffer, 0, recordBuffer.length );
                for(int i = 0; i < 6; i++) {
                    writeScore( recordBuffer, highScores[i], 0 );
                    recordStore.addRecord( recordBuffer, 0, recordBuffer.length );
                }
            } else {
                // getRecord returns the stored bytes as a new array, so recordBuffer takes that
                // array and its length from here on.
                recordBuffer = recordStore.getRecord( 1 );
                this.trainingDone = readInt( recordBuffer, 0 );
                recordBuffer = recordStore.getRecord( 2 );
                this.musicOn = readInt( recordBuffer, 0 );
                recordBuffer = recordStore.getRecord( 3 );
                this.sfxOn = readInt( recordBuffer, 0 );
                recordBuffer = recordStore.getRecord( 4 );
                this.vibrationOn = readInt( recordBuffer, 0 );
                // The bound i + 5 <= numRecords keeps reads inside a store that has 5 to 9
                // records; scores without a record keep their values.
                for(int i = 0; i < 6 && i + 5 <= numRecords; i++) {
                    recordBuffer = recordStore.getRecord( i + 5 );
                    highScores[i] = readScore( recordBuffer, 0 );
                }
            }
            recordStore.closeRecordStore();
        }
        catch(RecordStoreException e) {}
    }
    /**
     * Big-endian decode of four bytes at base, the inverse of writeInt. Example: bytes 0, 0, 0, 2
     * give 2.
     */
    private int readInt(byte[] arr, int base) {
        return (arr[base + 0] & 0xFF) << 24 | (arr[base + 1] & 0xFF) << 16 | (arr[base + 2] & 0xFF) << 8
        | arr[base + 3] & 0xFF;
    }
    
    /**
     * Inverse of writeScore. Java masks int shift distances to five bits, so << 32 is << 0: byte 0
     * holds the low 8 bits and bytes 1 to 3 the upper 24. Example: 1500 (0x5DC) is stored as 0xDC,
     * 0, 0, 0x05 and read back as 0xDC | 0x05 << 8.
     */
    private int readScore(byte[] arr, int base) {
        return (arr[base + 0] & 0xFF) << 32 | (arr[base + 1] & 0xFF) << 24 | (arr[base + 2] & 0xFF) << 16
        | (arr[base + 3] & 0xFF) << 8;
    }
    
    /**
     * One game tick from the worker loop. playState picks the map tick (0), the banner countdown
     * (2) or the aiming tick (1).
     */
    private void tickGame()
    {
        if( keyCooldown != 0 ){
            keyCooldown--;
        }
        switch( playState )
        {
	case 0:
		// The bonus drains by one per map tick and stops at 0.
		if (bonusValue > 0) {
			bonusValue--;
		} else {
			bonusValue = 0;
		}
                
		// From level 3 on, threat rises by 4 per map tick once cooldown has run out, so
		// checkMapEvents fails the round on the second such tick. cooldown is set to 60 ticks,
		// about 15 s, when the first target appears.
		if( isLocked == 0 && activeTargets > 0 && level >= 3 )
		{
			if (cooldown > 0) {
				cooldown--;
			} else {
				threat += 4;
			}
		}
		// Only positive delays count down. spawnTargets acts at 0, and a negative delay stays
		// negative.
		if (delayTicks > 0) {
			delayTicks--;
		}

		spawnTargets();

                repaint();
		tickTimer();
		checkMapEvents();
                break;
	case 2:
		advanceSubState();
                break;
	case 1:
		// inTick blocks the view-switch key until this tick has finished.
		inTick = true;
                bonusValue--;
		if (bonusValue < 0) {
			bonusValue = 0;
		}
		// Aiming ticks take an extra 50 ms on top of the loop's 250 ms.
		sleepMs( 50 );

		// While a key is held, its direction repeats each tick. On the game screen processKey
		// returns before clearing lastKey, so lastKey still holds the remapped code here.
		if (keyHeld) {
			switch(lastKey) {
			case -2:
				shiftY -= 4;
				break;
			case -1:
				shiftY += 4;
				break;
			case -3:
				shiftX += 4;
				break;
			case -4:
				shiftX -= 4;
				break;
			}
		}
                
		// A shot set up by the key handler runs here on the worker thread. performShot paints its
		// own flash, so the step, charge and checks of this tick are skipped.
		if (firePending == 1) {
			performShot();
			charge = 0;
			firePending = 0;
		} else {
			if( isLocked == 0 )
			{
				if (cooldown > 0 && activeTargets > 0 && level >= 3) {
					cooldown--;
				}
                                
				advanceStep();
			}

			// Charge grows while the item moves and is capped at 4 by raiseCharge.
			raiseCharge();

			repaint();
			tickTimer();
			// checkLevelEvents runs after the step, so it sees the frame, threat and pose this
			// tick produced.
			checkLevelEvents();
		}

		inTick = false;
		break;
	}
    }
    
    /**
     * Runs after each aiming-view tick. It checks, in order: the figure sequence finished, threat
     * failure, the item's hit animation finished, and time out.
     */
    private void checkLevelEvents()
    {
        // performShot sets pose 3 when checkHit returns 2, and advanceStep then adds one per step
        // in levels 3 and up, so this page opens three steps later.
        if( pose >= 6 )
        {
            hostageHits++;
            stateTicks = 6;
            subState = 2;
            animPos = 0;
            scrollStart = 0;
            scrollEnd = 0;
            setPlayState( 2 );
            return;
        }
        // A threat of exactly 8 is an immediate failure unless itemType is 1 or 5. Those spend a
        // life first and restart with a fresh cooldown. Levels 0 and 3 set lives to 1.
        if( activeTargets > 0 && threat == 8 )
        {
            // Other item types fail at once: banner 3 leads to the summary page, where
            // pendingAction 1 resumes the aiming view.
            if( itemType != 1 && itemType != 5 )
            {
                timesStruck++;
                subState = 3;
                stateTicks = 6;
                pendingAction = 1;
                setPlayState( 2 );
                return;
            }
            // With no spare life left, banner 1 shows, and advanceSubState then moves to closing
            // page 4.
            if( lives <= 0 )
            {
                subState = 1;
                stateTicks = 6;
                pendingAction = 1;
                setPlayState( 2 );
                return;
            }
            lives--;
            threat = 0;
            animFrame = 0;
            cooldown = 60;
            return;
        }
        // animFrame 6 and above means a hit animation is over. In levels 1, 2 and 5, items of type
        // 3 or 4 must be hit in spawnSequence order. A hit out of turn shows a failure page; the
        // right one advances progress.
        if( activeTargets > 0 && itemType >= 0 && animFrame >= 6 )
        {
            if( (level == 1 || level == 2 || level == 5) && (itemType == 3 || itemType == 4) )
            {
                // spawnSequence holds the slot each target was actually spawned in, so this
                // compares the hit slot with the slot expected next.
                if( spawnSequence[progress * 3 + 1] != selectedSlot )
                {
                    if( level == 5 )
                    {
                        subState = 4;
                        stateTicks = 6;
                        animPos = 0;
                        scrollStart = 0;
                        scrollEnd = 0;
                    }
                    else
                    {
                        subState = 5;
                        stateTicks = 6;
                        animPos = 2;
                        scrollStart = 2;
                        scrollEnd = 2;
                    }
                    setPlayState( 2 );
                }
                else
                {
                    progress++;
                }
            }
            // A life or the target is spent for every finished hit animation, in order or not.
            loseTargetLife();
            // The level is won when no target is left and the sequence has ended (its current delay
            // is negative). Level 5 also ends after 5 targets hit in order.
            if( activeTargets <= 0 && spawnSequence[spawnIndex * 3 + 2] < 0 )
            {
                sleepMs( 300 );
                stateTicks = 20;
                subState = 0;
                setPlayState( 2 );
                return;
            }
            if( level == 5 && progress >= 5 )
            {
                sleepMs( 300 );
                stateTicks = 20;
                subState = 0;
                setPlayState( 2 );
                return;
            }
        }
        else if( isTimed == 1 && timeLeft < 0 )
        {
            stateTicks = 6;
            subState = 8;
            setPlayState( 2 );
        }
    }
    
    /**
     * With targetLives left, the item survives: one life is spent, and stepCount 14 makes the
     * next advanceStep wrap to step 0 and draw a new phase. Without targetLives, the target leaves
     * the map and its slot is freed.
     */
    private void loseTargetLife()
    {
        if( targetLives <= 0 )
        {
            itemType = -1;
            lastTypeSeen = itemType;
            animFrame = 0;
            // Freeing the slot lets spawnTargets pick it again.
            slotContents[selectedSlot] = -1;
            threat = 0;
            cooldown = 60;
            activeTargets--;
            return;
        }
        targetLives--;
        animFrame = 0;
        threat = 0;
        cooldown = 60;
        stepCount = 14;
    }
    
    /**
     * Shows the shot flash over two painted frames of 50 ms each, then asks checkHit: 0 means a
     * miss, 1 an item hit and 2 a figure hit. The result starts a hit animation, a failure page or
     * the figure's sequence.
     */
    private void performShot()
    {
        flashPhase = -1;
        for( int k = 1; k < 3; k++ )
        {
            flashPhase = k;
            repaint();
            serviceRepaints();
            sleepMs( 50 );
        }
        flashPhase = -1;
        int result = checkHit();
        if( result == 0 )
        {
            for( int k = 0; k < 1; k++ )
            {
                flashPhase = 3 + k;
                flashPhase = 3;
                repaint();
                serviceRepaints();
                sleepMs( 50 );
            }
            flashPhase = -1;
            // In level 4 a miss while an item is present fails the round with page 10 and counts
            // in hostageHits.
            if( level == 4 && itemType >= 0 )
            {
                animPos = 3;
                scrollStart = 3;
                scrollEnd = 3;
                hostageHits++;
                subState = 10;
                setPlayState( 2 );
            }
            return;
        }
        if( result == 1 )
        {
            // Levels 0 to 2 show one more flash frame before the hit sound. Level 5 skips the
            // sound when the last item seen was type 4.
            if( level <= 2 )
            {
                for( int k = 0; k < 1; k++ )
                {
                    flashPhase = 3 + k;
                    repaint();
                    serviceRepaints();
                    sleepMs( 50 );
                }
                flashPhase = -1;
                playTrack( 1 );
            }
            else if( level != 5 || lastTypeSeen != 4 )
            {
                playTrack( 1 );
            }
            // animFrame 3 starts the hit animation that advanceStep plays and checkLevelEvents
            // ends at 6.
            animFrame = 3;
            return;
        }
        // Result 2 means the attached figure was hit, and pose 3 starts the count that
        // checkLevelEvents ends at 6.
        pose = 3;
    }
    
    /**
     * Tests whether the aim point at the screen centre (screenWidth / 2, gameHeight / 2) lies
     * inside the aimed window, then inside the attached figure, then inside the item's boxes. It
     * returns 2 for the figure, 1 if any item box holds the point, else 0, and every item box that
     * holds it adds its points to score.
     */
    public final int checkHit()
    {
        int left = 0, bottom = 0, right = 0, top = 0, result = 0;
        // Window rectangle per slotGroup: 0 is the full 100 x 74 window, 1 and 2 its left half, 3
        // and 4 its right half. Example: screen width 240, shiftX 0 and group 3 span x 120 to 170.
        switch(slotGroup)
        {
        case 0:
            left = screenWidth / 2 + shiftX - 50; bottom = gameHeight / 2 + shiftY + 37;
            right = screenWidth / 2 + shiftX + 50; top = gameHeight / 2 + shiftY - 37;
            break;
        case 1:
        case 2:
            left = screenWidth / 2 + shiftX - 50; bottom = gameHeight / 2 + shiftY + 37;
            right = screenWidth / 2 + shiftX; top = gameHeight / 2 + shiftY - 37;
            break;
        case 3:
        case 4:
            left = screenWidth / 2 + shiftX; bottom = gameHeight / 2 + shiftY + 37;
            right = screenWidth / 2 + shiftX + 50; top = gameHeight / 2 + shiftY - 37;
            break;
        }
        if (left <= screenWidth / 2 && bottom >= gameHeight / 2 && right >= screenWidth / 2 && top <= gameHeight / 2) {
            // Two stacked boxes at the figure anchor. A hit there returns before the item boxes
            // are tested, even where both overlap.
            if (attachDir >= 0) {
                int attachX = centerX + anchorX + 2;
                int attachY = centerY + anchorY;
                if (attachX <= screenWidth / 2 && attachY >= gameHeight / 2 && attachX + 23 >= screenWidth / 2 && attachY - 26 <= gameHeight / 2) {
                    return 2;
                }
                if (attachX <= screenWidth / 2 + 1 && attachY - 27 >= gameHeight / 2 && attachX + 22 >= screenWidth / 2 && attachY - 43 <= gameHeight / 2) {
                    return 2;
                }
            }
            if (itemType >= 0) {
                // each frame has four hit boxes, the first being worth the most
                for (int part = 0; part < 4; part++) {
                    int base = itemType * 32 + (animFrame - 1) * 16 + part * 4;
                    int partBottom = centerY + spriteOffsetY + frameRects[base + 1];
                    int partTop = centerY + spriteOffsetY + frameRects[base + 3];
                    int partLeft;
                    int partRight;
                    // Phases 2 and 3 mirror the boxes around the sprite origin, except for
                    // itemType 5, whose boxes shift 36 px left instead.
                    if (phase < 2) {
                        partLeft = centerX + spriteOffsetX + frameRects[base];
                        partRight = centerX + spriteOffsetX + frameRects[base + 2];
                    } else if (itemType == 5) {
                        partLeft = centerX + spriteOffsetX + frameRects[base] - 40 + 4;
                        partRight = centerX + spriteOffsetX + frameRects[base + 2] - 40 + 4;
                    } else {
                        partRight = centerX + spriteOffsetX - frameRects[base];
                        partLeft = centerX + spriteOffsetX - frameRects[base + 2];
                    }
                    if (partLeft <= screenWidth / 2 && partBottom >= gameHeight / 2 && partRight >= screenWidth / 2 && partTop <= gameHeight / 2) {
                        // Box 0 is worth 100, then 80, 60 and 40. Overlapping boxes add up, so a
                        // point inside boxes 0 and 1 scores 180.
                        score += 100 - part * 20;
                        result = 1;
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Counts down the banner; at 0 it moves on. Strikes go to the summary, a win to the next level
     * (level 2 to page 12 instead), and time-out or no lives left to a closing page. Other pages
     * let stateTicks go negative, and drawMessage blinks its arrows on its parity.
     */
    private void advanceSubState()
    {
        stateTicks--;
        if (stateTicks <= 0) {
            switch(subState) {
            default:
                break;
            case 2:
            case 3:
                subState = 9;
                break;
            case 0:
                if (level == 2) {
                    subState = 12;
                    animPos = 22;
                    scrollStart = 22;
                    scrollEnd = 22;
                    setPlayState( 2 );
                } else {
                    // A win adds the bonus left over before the next level starts.
                    score += bonusValue;
                    startLevel( level + 1 );
                }
                break;
            case 8:
                stateTicks = 6;
                if (level == 2) {
                    subState = 5;
                    animPos = 2;
                    scrollStart = 2;
                    scrollEnd = 2;
                } else {
                    subState = 4;
                    animPos = 0;
                    scrollStart = 0;
                    scrollEnd = 0;
                }
                break;
            case 1:
                stateTicks = 6;
                subState = 4;
                animPos = 0;
                scrollStart = 0;
                scrollEnd = 0;
                break;
            }
        }
        repaint();
    }
    
    private void raiseCharge()
    {
        charge++;
        if( charge > 4 )
        {
            charge = 4;
        }
    }
    
    /**
     * Failure checks of the map view: time-out opens banner 8, and a threat of 8 or more opens
     * banner 3 with pendingAction 0, so play resumes on the map after the summary.
     */
    private void checkMapEvents()
    {
        if( isTimed == 1 && timeLeft < 0 )
        {
            stateTicks = 6;
            subState = 8;
            setPlayState( 2 );
            return;
        }
        if( activeTargets > 0 && threat >= 8 )
        {
            timesStruck++;
            subState = 3;
            stateTicks = 6;
            pendingAction = 0;
            setPlayState( 2 );
        }
    }
    
    /**
     * timeLeft drops by one every third tick of a timed level, so level 2's 60 lasts 180 ticks.
     */
    private void tickTimer()
    {
        if( isTimed == 1 )
        {
            timerTick++;
            if( timerTick >= 3 )
            {
                timerTick = 0;
                timeLeft--;
            }
        }
    }
    
    private void spawnTargets()
    {
        // spawnSequence holds triples of (content, slot, delay). A delay of 0 spawns the next
        // triple in this same call. A negative delay leaves delayTicks below zero, which tickGame
        // never counts down, so spawning stops. Example: level 0 starts {5,-1,0, 5,-1,0, 5,-1,-1},
        // so three targets appear at once and no more follow.
        for (; delayTicks == 0; delayTicks = spawnSequence[spawnIndex * 3 + 2]) {
            spawnIndex++;
            int i = spawnSequence[spawnIndex * 3 + 1];
            if (i == -1) {
                // pick a random free slot
                for (i = randomRange(0, slotCount); slotContents[i] >= 0; i = randomRange(0, slotCount)) {
                }
                // The chosen slot is written back into spawnSequence. The route on the mini map
                // (subState 6) and the order check in checkLevelEvents then refer to the slot that
                // was actually filled.
                spawnSequence[spawnIndex * 3 + 1] = i;
            }
            // The slot's content is the triple's first value, which slotToType and slotToAttach
            // translate on selection.
            slotContents[i] = spawnSequence[spawnIndex * 3];
            activeTargets++;
            // The first target on an empty map restarts cooldown and threat.
            if (activeTargets == 1) {
                cooldown = 60;
                threat = 0;
            }
        }
    }
    
    private void sleepMs(int ms)
    {
        try
        {
            Thread.sleep( ms );
        }
        catch( Exception _ex ) { }
    }
    
    /**
     * Draws innerBgImage with its top-left corner at one eighth of the screen size, for a 240 x
     * 320 screen at (30, 40). Menus and message pages use it as their panel.
     */
    public final void drawSplash(Graphics g)
    {
        g.drawImage( innerBgImage, screenWidth / 8, screenHeight / 8, Graphics.TOP | Graphics.LEFT );
    }
    
    protected final void stampTime()
    {
        System.currentTimeMillis();
    }
    
    /**
     * Switches screens: resets blink, stops music and does per-screen setup, such as starting the
     * title or ending track.
     */
    private void setScreen( int _screenState )
    {
        // For pause the game view is painted once first, and the pause panel is then drawn over
        // it, because paint does not clear the screen for screen 5.
        if(  _screenState == 5 )
        {
            screenState = 13;
            repaint();
            serviceRepaints();
        }
        blink = 0;
        screenState = _screenState;
        // Music stops on every switch; within this method only the title and the ending start a
        // track again.
        stopTrack();
        switch(_screenState)
        {
        case 7: // Logo
            blink = 0;
            stampTime();
            break;
        case 0: // Title
            playTrack( 0);
            break;
        case 1: // Menu
            if(titleImage != null) System.gc();
            stopTrack();
            break;
        case 2: // Mission select
            stopTrack();
            break;
        case 11: // Ending
            animPos = 0;
            scrollEnd = 85;
            playTrack( 2 );
            break;
        case 10: // Help
            pageIndex = 0;
            break;
        default:
            break;
        }
        repaint();
    }
    
    /**
     * Loads the logo and the two backgrounds before the logo screen appears. Errors leave the
     * fields null.
     */
    private void loadLogos() {
        try {
            logoImage = loadImage( "/logo.png");
            loadImage( "/copyright.png");
            innerBgImage = loadImage( "/innerbg.png");
            gameBgImage = loadImage( "/ingameBg.png");
        } catch(Exception e) {}
    }
    
    /**
     * Runs on each logo-screen pass. Each loadImage call bumps blink, which ends the logo screen
     * after this first pass.
     */
    private void loadImages() {
        try {
            searchImage = loadImage( "/search3.png");
            characterImage1 = loadImage( "/cha1.png");
            loadProgress = 15;
            scopeImage = loadImage( "/scope1.png");
            characterImage6 = loadImage( "/cha6.png");
            loadProgress = 30;
            characterImage2 = loadImage( "/cha2.png");
            loadProgress = 45;
            titleImage = loadImage( "/title.png");
            characterImage3 = loadImage( "/cha3.png");
            loadProgress = 60;
            windowImage = loadImage( "/window.png");
            characterImage5 = loadImage( "/cha5.png");
            loadProgress = 75;
            dialogImage = loadImage( "/dialog.png");
            loadProgress = 90;
            aboutImage = loadImage( "/about.png");
            scopeModeImage = loadImage( "/scopemode1.png");
            loadProgress = 105;
        } catch (Exception e) {}
    }
    
    /**
     * Creates and realizes one MIDI player per name in musicNames. The first failure stops the
     * rest and leaves those entries null.
     */
    private void loadMusic() {
        InputStream is =null;
        try
        {
            for (int i = 0; i < musicNames.length; i++) {
                is = getClass().getResourceAsStream("/" + musicNames[i] + ".mid");
                players[i] = Manager.createPlayer( is, "audio/midi" );
                players[i].realize();
                loadProgress += 5;
            }
        }
        catch( Exception e )
        {
        }
    }
    
    /**
     * Returns null when the image cannot be created. Each call also advances blink and
     * loadProgress and requests a repaint.
     */
    private Image loadImage( String name )
    {
        Image image = null;
        try
        {
            image = Image.createImage( name );
        }
        catch( Exception ex )
        {
        }
        blink++;
        loadProgress++;
        repaint();
        return image;
    }
    
    /**
     * Draws the screen given by screenState. In the game, playState picks the map, the aiming view
     * with its shot flash, or the banner and page overlay.
     */
    protected final void paint(Graphics g)
    {
        if( screenState == 16) {
            drawLanguageMenu(g);
            return;
        }
        if (screenState == 7) {
            fillScreen(g, 0xffffff);
            if (logoImage != null) {
                g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;
        }
        if (screenState == 13) {
            switch(playState) {
            default:
                break;
            case 0:
                drawLevelMap(g);
                break;
            case 1:
                drawGameField(g);
                drawFlash(g);
                break;
            case 2:
                drawOverlay(g);
                break;
            }
            return;
        }
        // Pause panel: a title row and five entries 25 px apart, with scope markers on both sides
        // of row selectedIndex. Example: selectedIndex 2 puts the markers at screenHeight / 2 -
        // 27, 2 px above that row's text.
        if( screenState == 5 )
        {
            for(int t = -82; t < 79; t = t+5) {
                drawSplash( g );
            }
            g.setColor( 0x000000 );
            resetClip(g);
            g.setFont(largeFont);
            g.drawString( strings[28], screenWidth / 2, screenHeight / 2 + 0 - 70 - 5, Graphics.HCENTER | Graphics.TOP );
            g.drawString( strings[21], screenWidth / 2, screenHeight / 2 + 25 - 70 - 5, Graphics.HCENTER | Graphics.TOP );
            g.drawString( strings[22], screenWidth / 2, screenHeight / 2 + 50 - 70 - 5, Graphics.HCENTER | Graphics.TOP );
            g.drawString( strings[23], screenWidth / 2, screenHeight / 2 + 75 - 70 - 5, Graphics.HCENTER | Graphics.TOP );
            g.drawString( strings[24], screenWidth / 2, screenHeight / 2 + 100 - 70 - 5, Graphics.HCENTER | Graphics.TOP );
            g.drawString( strings[25], screenWidth / 2, screenHeight / 2 + 125 - 70 - 5, Graphics.HCENTER | Graphics.TOP );
            g.setFont(largeFont);
            drawSideLabels( g, strings[5], strings[3], 0, 0 );
            drawSprite(g, scopeImage, screenWidth / 2 - 59, screenHeight / 2 + 25 * selectedIndex - 70 - 7, 11, 20, 17, 18);
            drawSprite(g, scopeImage, screenWidth / 2 + 43 - 1, screenHeight / 2 + 25 * selectedIndex - 70 - 7, 11, 20, 17, 18);
        } else if (screenState == 11) {
            drawCredits(g);
        } else if (screenState < 1000) {
            clearScreen(g);
            switch(screenState)
            {
            case 0:
                resetClip(g);
                g.drawImage( titleImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER );
                g.setFont(largeFont);
                drawSideLabels( g, strings[0], strings[2], 0, 0 );
                break;
            case 1:
            {
                fillBackground(g);
                for(int t = -82; t < 79; t = t+5) {
                    drawSplash( g );
                }
                g.setColor(0);
                resetClip(g);
                // Row height is a twelfth of the screen, and the list starts two rows lower.
                // Example: height 320 gives rows 26 px apart, the first label at y 82 and the
                // markers 2 px above the chosen label.
                int k1 = screenHeight / 12;
                menuYOffset = k1*2;
                for(int i1 = 0; i1 < menuLabels.length; i1++) {
                    if(i1 == menuIndex) {
                        g.setFont(largeFont);
                        drawOutlinedText(g, menuLabels[i1], screenWidth / 2, k1 * i1 + 20 + 10 + menuYOffset, 0, 0xffffff);
                    } else {
                        g.setFont(largeFont);
                        drawOutlinedText(g, menuLabels[i1], screenWidth / 2, k1 * i1 + 20 + 10 + menuYOffset, 0, 0xffff00);
                    }
                }
                drawSprite( g, scopeImage, screenWidth / 2 - 60, k1 * (menuIndex + 1) + 20 - k1 + 8 + menuYOffset, 11, 20, 17, 18);
                drawSprite( g, scopeImage, screenWidth / 2 + 47 - 6, k1 * (menuIndex + 1) + 20 - k1 + 8 + menuYOffset, 11, 20, 17, 18);
                g.setFont(largeFont);
                drawSideLabels( g, strings[5], strings[3], 0x83C0C0, 0);
                break;
            }
            case 2:
            {
                // Mission select has two entries a tenth of the screen height apart. While the
                // second is chosen and trainingDone is 0, strings[29] to strings[31] are shown
                // under it.
                int k1 = screenHeight / 10;
                for(int t = -82; t < 79; t = t+5) {
                    drawSplash( g );
                }
                g.setFont(largeFont);
                if(menuIndex == 0) {
                    g.setFont(largeFont);
                    drawOutlinedText(g, strings[9], screenWidth / 2, k1 * 3 - 2 + 3, 0, 0xffffff);
                    drawOutlinedText(g, strings[10], screenWidth / 2, k1 * 4 + 1 + 3 - 2, 0, 0xffff00);
                } else if(menuIndex == 1) {
                    g.setFont(largeFont);
                    drawOutlinedText(g, strings[9], screenWidth / 2, k1 * 3 + 1, 0, 0xffff00);
                    drawOutlinedText(g, strings[10], screenWidth / 2, k1 * 4 + 2, 0, 0xffffff);
                    if(menuIndex == 1 && trainingDone == 0) {
                        g.setColor(0xff330b);
                        g.setFont(largeFont);
                        g.drawString( strings[29], screenWidth / 2, k1 * 5 + 12, Graphics.HCENTER | Graphics.TOP );
                        g.drawString( strings[30], screenWidth / 2, k1 * 6 + 17, Graphics.HCENTER | Graphics.TOP );
                        g.drawString( strings[31], screenWidth / 2, k1 * 7 + 22, Graphics.HCENTER | Graphics.TOP );
                    }
                }
                drawSprite(g, scopeImage, screenWidth / 2 - 68, (k1 + 1) * (menuIndex + 4) - 27, 11, 20, 17, 18);
                drawSprite(g, scopeImage, screenWidth / 2 + 55 - 1 - 5, (k1 + 1) * (menuIndex + 4) - 27, 11, 20, 17, 18);
                g.setFont(largeFont);
                drawSideLabels( g, strings[5], strings[3], 0x83C0C0, 0);
                break;
            }
            case 3:
                fillBackground(g);
                g.setFont(boldFont);
                g.setColor(0xffffff);
                g.fillRect(0, 35, screenWidth, 6);
                g.setColor(0xffffff);
                // Showing a finished run's score also clears returnToGame, so leaving the score
                // screen goes to the main menu.
                if (scoreMode == 1) {
                    g.drawString("" + score, screenWidth / 2, gameHeight / 2 - 10, Graphics.HCENTER | Graphics.TOP);
                    g.drawString(strings[6], screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
                    returnToGame = 0;
                } else {
                    g.setFont(boldFont);
                    g.setColor(0xffffff);
                    g.drawString(strings[7], screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
                    for (int i1 = 0; i1 < 6; i1++) {
                        g.setFont(largeFont);
                        g.drawString((i1 + 1) + " ",
                            screenWidth / 2 - 25, gameHeight / 3 + 20 * i1 - 10, Graphics.TOP | Graphics.LEFT);
                        g.drawString("  " + highScores[i1],
                            screenWidth / 2 - 10, gameHeight / 3 + 20 * i1 - 10, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setFont(largeFont);
                drawSideLabels( g, null, strings[3], 0x83C0C0, 0);
                break;
            case 6:
            {
                fillBackground(g);
                int k1 = screenHeight / 7;
                g.setFont(boldFont);
                g.setColor(0xffffff);
                g.drawString(strings[23], screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                g.fillRect(0, boldFont.getHeight() + 2, screenWidth, 6);
                g.setFont(largeFont);
                drawSideLabels( g, strings[4], strings[3], 0x83C0C0, 0);
                g.setColor(0xffffff);
                if (musicOn == 0) {
                    g.drawString(strings[26], screenWidth / 2, k1 * 3 + 20, Graphics.HCENTER | Graphics.TOP);
                } else {
                    g.drawString(strings[27], screenWidth / 2, k1 * 3 + 20, Graphics.HCENTER | Graphics.TOP);
                }
                break;
            }
            case 10:
            {
                fillBackground(g);
                g.setColor(0xffffff);
                g.setFont(boldFont);
                g.drawString(strings[11], screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xffffff);
                g.fillRect(0, boldFont.getHeight() + 4, screenWidth, 6);
                int i2 = totalLines;
                int l2 = pageIndex * linesPerPage;
                int i3 = 0;
                if (l2 + linesPerPage >= i2) {
                    i3 = i2;
                } else {
                    i3 = l2 + GameScreen.linesPerPage;
                }
                g.setFont(largeFont);
                g.setColor(0xffffff);
                for (int l21 = l2; l21 < i3; l21++) {
                    g.drawString(helpLines[l21], 6,
                    (screenHeight >> 2) + bodyFont.getHeight() * (l21 % linesPerPage), 0);
                }
                g.drawString("< " + (pageIndex + 1) + " >", panelWidth / 2,
                panelHeight - 2 - bodyFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
                drawSideLabels( g, null, strings[3], 0x83C0C0, 0);
                break;
            }
            case 12:
                fillBackground(g);
                g.setFont(boldFont);
                g.setColor(0xffffff);
                g.drawString(strings[8], screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
                g.fillRect(0, boldFont.getHeight() + 2, screenWidth, 6);
                g.drawImage( aboutImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
                g.setFont(largeFont);
                drawSideLabels( g, null, strings[3], 0x83C0C0, 0);
                break;
            }
        }
    }
    
    /**
     * Fills the whole canvas with the panel colour used by the score, sound, help and about
     * screens, after resetting the clip.
     */
    private void fillBackground(Graphics g) {
        g.setColor(0x996633);
        g.setClip(0, 0, getWidth(), getHeight());
        g.fillRect( 0, 0, getWidth(), getHeight() );
    }
    
    protected final void fillScreen( Graphics g, int color )
    {
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.setColor( color );
        g.fillRect( 0, 0, screenWidth, screenHeight );
    }
    
    private void drawCredits(Graphics g) {
        clearScreen(g);
        creditLines = wrapText(bodyFont, strings[53], panelWidth - 12);
        if( animPos < scrollEnd ) {
            for( int i = 0; i < creditLines.length; i++ ) {
                g.setFont(largeFont);
                g.setColor( 0x000000 );
                g.drawString( creditLines[ i ], 8, screenHeight - animPos * 5 + 18 * i, Graphics.TOP | Graphics.LEFT );
            }
        } else {
            g.setFont(largeFont);
            drawOutlinedText(g, strings[12], screenWidth / 2, screenHeight / 2 - 10, 0, 0xffff00);
        }
        insertScore();
        saveScores();
    }
    
    /**
     * Paints the aiming view: grey field, white window at centerX and centerY, the item sprite for
     * its type, frame and phase, and the attached figure. Then come the window frame and grey side
     * fills that hide sprite parts outside the window, the scope overlay and the counters.
     */
    private void drawGameField(Graphics g) {
        resetClip(g);
        g.setColor(0xc0c0c0);
        g.fillRect(0, 0, screenWidth, gameHeight);
        // centerX and centerY are also what checkHit uses, so the shake drawn here moves the hit
        // boxes too.
        centerX = screenWidth / 2 + shiftX + shakeX;
        centerY = gameHeight / 2 + shiftY + shakeY;
        resetClip(g);
        g.setColor(0xffffff);
        g.fillRect(centerX - 50, centerY - 39, 100, 78);
        // Drawing itemType 4 moves centerX for its sprite; the saved value is restored before the
        // figure and frame are drawn.
        int savedCenterX = centerX;
        int texX = -1;
        int texY = -1;
        if (itemType >= 0) {
            // Phase below 2 places sprites starting at the item point, and phases 2 and 3 mirror
            // them to end there. animFrame 3 and above are hit frames.
            if (phase < 2) {
                if (animFrame >= 3) {
                    switch (itemType) {
                        case 0:
                            drawSprite(g, characterImage1, centerX + spriteOffsetX, centerY + spriteOffsetY - 55, 0, 0, 45, 55);
                            drawSprite(g, scopeImage, centerX + spriteOffsetX + 4, centerY + spriteOffsetY - 41, 29, 57, 28, 30);
                            break;

                        case 1:
                            drawSprite(g, characterImage2, centerX + spriteOffsetX, centerY + spriteOffsetY - 50, 0, 0, 55, 50);
                            drawSprite(g, scopeImage, centerX + spriteOffsetX + 4, centerY + spriteOffsetY - 41, 29, 57, 28, 30);
                            break;

                        case 2:
                            drawSprite(g, characterImage3, centerX + spriteOffsetX - 2, centerY + spriteOffsetY - 56, 0, 0, 48, 56);
                            drawSprite(g, scopeImage, centerX + spriteOffsetX + 4, centerY + spriteOffsetY - 41, 29, 57, 28, 30);
                            break;

                        case 3:
                            if (animFrame == 3) {
                                drawSprite(g, characterImage4, centerX + spriteOffsetX, centerY + spriteOffsetY - 46, 0, 0, 27, 46);
                            } else if (animFrame == 4) {
                                drawSprite(g, characterImage4, centerX + spriteOffsetX, centerY + spriteOffsetY - 28, 0, 47, 27, 28);
                            } else if (animFrame == 6 || animFrame == 5) {
                                drawSprite(g, characterImage4, centerX + spriteOffsetX, centerY + spriteOffsetY - 12, 0, 74, 27, 12);
                            }
                            break;

                        case 4:
                            // For itemType 4 an offset above 51 is pulled back by 80 px, and an
                            // offset of 0 moves 25 px left.
                            if (spriteOffsetX > 0x33) {
                                centerX = centerX + spriteOffsetX - 80;
                            }
                            if (spriteOffsetX == 0) {
                                centerX -= 25;
                            }
                            drawSprite(g, scopeImage, centerX + spriteOffsetX, centerY + spriteOffsetY - 60, 75, 68, 21, 20);
                            break;

                        case 5:
                            if (targetLives <= 0) {
                                drawSprite(g, characterImage6, centerX + spriteOffsetX, centerY + spriteOffsetY - 55, 0, 0, 59, 55);
                                drawSprite(g, scopeImage, centerX + spriteOffsetX + 4, centerY + spriteOffsetY - 41, 29, 57, 28, 30);
                            } else {
                                drawSprite(g, characterImage6, centerX + spriteOffsetX, centerY + spriteOffsetY - 28, 0x3c, 0x1b, 45, 28);
                                drawSprite(g, characterImage6, centerX + spriteOffsetX + 16, centerY + spriteOffsetY - 51, 0x55, 0, 20, 27);
                            }
                            break;

                    }
                } else {
                    switch (itemType) {
                        case 0:
                            if (animFrame == 0) {
                                drawSprite(g, characterImage1, centerX + spriteOffsetX, centerY + spriteOffsetY - 56, 0, 0, 45, 56);
                            } else if (animFrame == 1) {
                                drawSprite(g, characterImage1, centerX + spriteOffsetX, centerY + spriteOffsetY - 46, 0, 55, 20, 46);
                            } else if (animFrame == 2) {
                                drawSprite(g, characterImage1, centerX + spriteOffsetX, centerY + spriteOffsetY - 43, 20, 60, 29, 43);
                            }

                            // A threat of 8 or more marks a spot beside the item, drawn later on
                            // top of the window frame.
                            if (threat >= 8) {
                                texX = (centerX + spriteOffsetX) + 10;
                                texY = centerY + spriteOffsetY - 6;
                            }

                            break;

                        case 1:
                            if (animFrame == 1) {
                                drawSprite(g, characterImage2, centerX + spriteOffsetX, centerY + spriteOffsetY - 38, 0, 50, 23, 38);
                            } else {
                                drawSprite(g, characterImage2, centerX + spriteOffsetX + 1, centerY + spriteOffsetY - 35, 23, 53, 32, 35);
                            }

                            if (threat == 1 || threat == 4 || threat == 6) {
                                drawSprite(g, scopeImage, centerX + spriteOffsetX + 9, centerY + spriteOffsetY - 25, 11, 37, 16, 16);
                            } else if (threat >= 8) {
                                drawSprite(g, scopeImage, centerX + spriteOffsetX + 9, centerY + spriteOffsetY - 25, 11, 54, 16, 16);
                            }

                            break;

                        case 2:
                            drawSprite(g, characterImage3, centerX + spriteOffsetX, centerY + spriteOffsetY - 41, 0, 56, 48, 41);

                            if (threat >= 8) {
                                texX = centerX + spriteOffsetX + 1;
                                texY = centerY + spriteOffsetY - 6;
                            }

                            break;

                        case 3:
                            drawSprite(g, characterImage4, centerX + spriteOffsetX, centerY + spriteOffsetY - 46, 0, 0, 27, 46);
                            break;

                        case 4:
                            if (spriteOffsetX > 0x33) {
                                centerX = centerX + spriteOffsetX - 80;
                            }
                            if (spriteOffsetX == 0) {
                                centerX -= 25;
                            }

                            drawSprite(g, scopeImage, centerX + spriteOffsetX, centerY + spriteOffsetY - 60, 75, 68, 21, 20);
                            break;

                        case 5:
                            if (animFrame == 1) {
                                drawSprite(g, characterImage6, centerX + spriteOffsetX + 3, centerY + spriteOffsetY - 28, 0x3c, 0x1b, 45, 28);
                                drawSprite(g, characterImage6, centerX + spriteOffsetX + 19, centerY + spriteOffsetY - 51, 0x3c, 0, 19, 27);
                            } else {
                                drawSprite(g, characterImage6, centerX + spriteOffsetX + 1, centerY + spriteOffsetY - 55, 0x69, 0, 48, 55);
                            }
                            if (threat == 4) {
                                drawSprite(g, scopeImage, centerX + spriteOffsetX + 1, centerY + spriteOffsetY - 48, 0x3c, 0x16, 19, 24);
                            }
                            break;

                    }
                }
            } else if (animFrame >= 3) {
                switch (itemType) {
                    case 0:
                        drawSprite(g, characterImage1, centerX + spriteOffsetX - 46, centerY + spriteOffsetY - 55, 0x35, 0, 46, 55);
                        drawSprite(g, scopeImage, centerX + spriteOffsetX - 36, centerY + spriteOffsetY - 41, 29, 57, 28, 30);
                        break;

                    case 1:
                        drawSprite(g, characterImage2, centerX + spriteOffsetX - 55, centerY + spriteOffsetY - 50, 0, 0, 55, 50);
                        drawSprite(g, scopeImage, centerX + spriteOffsetX - 36, centerY + spriteOffsetY - 41, 29, 57, 28, 30);
                        break;

                    case 2:
                        drawSprite(g, characterImage3, centerX + spriteOffsetX - 42, centerY + spriteOffsetY - 56, 0, 0, 48, 56);
                        drawSprite(g, scopeImage, centerX + spriteOffsetX - 36, centerY + spriteOffsetY - 41, 29, 57, 28, 30);
                        break;

                    case 3:
                        if (animFrame == 3) {
                            drawSprite(g, characterImage4, centerX + spriteOffsetX - 27, centerY + spriteOffsetY - 46, 0, 0, 27, 46);
                        } else if (animFrame == 4) {
                            drawSprite( g, characterImage4, centerX + spriteOffsetX - 27, centerY + spriteOffsetY - 28, 0, 47, 27, 28);
                        } else if (animFrame == 6 || animFrame == 5) {
                            drawSprite( g, characterImage4, centerX + spriteOffsetX - 27, centerY + spriteOffsetY - 12, 0, 74, 27, 12);
                        }
                        break;

                    case 4:
                        if (spriteOffsetX > 0x33) {
                            centerX = centerX + spriteOffsetX - 80;
                        }
                        if (spriteOffsetX == 0) {
                            centerX -= 25;
                        }
                        drawSprite(g, scopeImage, centerX + spriteOffsetX, centerY + spriteOffsetY - 60, 75, 68, 21, 20);
                        break;

                    case 5:
                        if (targetLives <= 0) {
                            drawSprite(g, characterImage6, centerX + spriteOffsetX - 64, centerY + spriteOffsetY - 55, 0, 0, 59, 55);
                            drawSprite(g, scopeImage, centerX + spriteOffsetX - 36, centerY + spriteOffsetY - 41, 29, 57, 28, 30);
                        } else {
                            drawSprite(g, characterImage6, centerX + spriteOffsetX - 64, centerY + spriteOffsetY - 28, 0x3c, 0x1b, 45,
                            28);
                            drawSprite(g, characterImage6, centerX + spriteOffsetX - 48, centerY + spriteOffsetY - 51, 0x55, 0, 18, 27);
                        }
                        break;

                    default:
                        break;
                }
            } else {
                switch (itemType) {
                    case 0:
                        if (animFrame == 0) {
                            drawSprite(g, characterImage1, centerX + spriteOffsetX - 46, centerY + spriteOffsetY - 55, 0x35, 0, 46, 55);
                        } else if (animFrame == 1) {
                            drawSprite(g, characterImage1, centerX + spriteOffsetX - 20, centerY + spriteOffsetY - 48, 0x4f, 0x37, 20,
                            48);
                        } else if (animFrame == 2) {
                            drawSprite(g, characterImage1, centerX + spriteOffsetX - 30, centerY + spriteOffsetY - 43, 50, 60, 30, 43);
                        }
                        if (threat >= 8) {
                            texX = centerX + spriteOffsetX - 10;
                            texY = centerY + spriteOffsetY - 6;
                        }
                        break;

                    case 1:
                        if (animFrame == 1) {
                            drawSprite(g, characterImage2, centerX + spriteOffsetX - 23, centerY + spriteOffsetY - 38, 0, 50, 23, 38);
                        } else {
                            drawSprite(g, characterImage2, centerX + spriteOffsetX - 32, centerY + spriteOffsetY - 35, 23, 53, 32, 35);
                        }
                        if (threat == 1 || threat == 4 || threat == 6) {
                            drawSprite(g, scopeImage, (centerX + spriteOffsetX) - 24, centerY + spriteOffsetY - 25, 11, 37, 16, 16);
                        } else if (threat >= 8) {
                            drawSprite(g, scopeImage, centerX + spriteOffsetX - 25, centerY + spriteOffsetY - 31, 12, 54, 16, 16);
                        }
                        break;

                    case 2:
                        drawSprite(g, characterImage3, centerX + spriteOffsetX - 36, centerY + spriteOffsetY - 41, 0, 56, 48, 41);
                        if (threat >= 8) {
                            texX = centerX + spriteOffsetX - 1;
                            texY = centerY + spriteOffsetY - 6;
                        }
                        break;

                    case 3:
                        drawSprite(g, characterImage4, centerX + spriteOffsetX - 27, centerY + spriteOffsetY - 46, 0, 0, 27, 46);
                        break;

                    case 4:
                        if (spriteOffsetX > 0x33) {
                            centerX = centerX + spriteOffsetX - 80;
                        }
                        if (spriteOffsetX == 0) {
                            centerX -= 25;
                        }
                        drawSprite(g, scopeImage, centerX + spriteOffsetX, centerY + spriteOffsetY - 60, 75, 68, 21, 20);
                        break;

                    case 5:
                        if (animFrame == 1) {
                            drawSprite(g, characterImage6, centerX + spriteOffsetX - 46, centerY + spriteOffsetY - 28, 0x3c, 0x1b, 45,
                            28);
                            drawSprite(g, characterImage6, centerX + spriteOffsetX - 30, centerY + spriteOffsetY - 51, 0x3c, 0, 19, 27);
                        } else {
                            drawSprite(g, characterImage6, centerX + spriteOffsetX - 55, centerY + spriteOffsetY - 55, 0x69, 0, 48, 55);
                        }
                        if (threat == 4) {
                            drawSprite(g, scopeImage, centerX + spriteOffsetX - 23, centerY + spriteOffsetY - 48, 0x3c, 0x16, 19, 24);
                        }
                        break;
                }
            }
        }
        centerX = savedCenterX;
        if (attachDir >= 0) {
            if (pose == 1) {
                drawSprite(g, characterImage5, centerX + anchorX, centerY + anchorY - 50, 0, 41, 28, 50);
            } else if (pose == 2) {
                drawSprite(g, characterImage5, centerX + anchorX, centerY + anchorY - 50, 0, 91, 28, 50);
            } else {
                drawSprite(g, characterImage5, centerX + anchorX, centerY + anchorY - 41, 0, 0, 28, 41);
            }
        }
        // The window frame is drawn over the item. slotGroup 1 to 4 also cover the half of the
        // window that checkHit leaves out.
        drawSprite(g, windowImage, centerX - 51, centerY - 40, 0, 0, 103, 80);
        switch (slotGroup) {
            default:
                break;
            case 1:
                drawSprite(g, windowImage, centerX, centerY - 37, 0x67, 0, 51, 74);
                break;
            case 2:
                drawSprite(g, windowImage, centerX, centerY - 37, 154, 0, 51, 74);
                break;
            case 3:
                drawSprite(g, windowImage, centerX - 51, centerY - 37, 0x67, 0, 51, 74);
                break;
            case 4:
                drawSprite(g, windowImage, centerX - 51, centerY - 37, 154, 0, 51, 74);
                break;
        }
        resetClip(g);
        g.setColor(0xc0c0c0);
        // Grey fills on both sides hide whatever the sprites drew outside the window.
        g.fillRect(centerX - 50 - 51, centerY - 40, 50, 80);
        g.fillRect(centerX + 51, centerY - 40, 80, 80);
        if (attachDir >= 0 && animFrame >= 4 && animFrame <= 5) {
            drawSprite(g, scopeImage, (centerX + anchorX) - 4, (centerY + anchorY) - 66, 12, 0, 57, 20);
        }
        // The threat mark is moved 12 px left for mirrored phases.
        if (texX >= 0 && texY >= 0) {
            if (phase < 2) {
                drawSprite(g, scopeImage, texX, texY, 0x3d, 0x46, 11, 18);
            } else {
                drawSprite(g, scopeImage, texX - 12, texY, 0x3d, 0x46, 11, 18);
            }
        }
        g.drawImage( scopeModeImage, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER );

        resetClip(g);
        // Timed levels show timeLeft at the top left, drawn twice 1 px apart.
        if (isTimed == 1) {
            g.setColor(0xffffff);
            g.drawString("" + timeLeft, 19, 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("" + timeLeft, 18, 2, Graphics.TOP | Graphics.LEFT);
        }
        // Level 6 shows the item's remaining targetLives as icons at the top.
        if (level == 6) {
            drawSprite(g, scopeImage, 3, 3, 0x54, 50, 12, 14);
            for (int i3 = 0; i3 < targetLives; i3++) {
                drawSprite(g, scopeImage, 13 + i3 * 14, 3, 0x52, 35, 13, 15);
            }
        }
        drawSprite(g, scopeImage, 3, gameHeight - 15, 0x48, 50, 10, 15);
        for (int i3 = 0; i3 < lives; i3++) {
            drawSprite(g, scopeImage, 12 + 2 + i3 * 14, gameHeight - 15, 0x52, 35, 13, 15);
        }
        resetClip(g);
        // Countdown while the item is inside its countdown range and cooldown is nearly out.
        // Example: countdownStart 3, stepCount 5 and cooldown 0 show 3.
        if (cooldown <= 5 && ((stepCount >= countdownStart && stepCount <= countdownEnd) )
        && (cooldown <= countdownEnd - stepCount) && itemType >= 0) {
            g.setColor(0xffff00);
            g.drawString("" + (5 + countdownStart - stepCount), screenWidth - 2, 2, Graphics.TOP | Graphics.RIGHT);
            g.drawString("" + (5 + countdownStart - stepCount), screenWidth - 3, 2, Graphics.TOP | Graphics.RIGHT);

        }
    }
    
    /**
     * Draws shot flash stage flashPhase 1 to 3 at the aim point; -1 draws nothing.
     */
    private void drawFlash(Graphics g) {
        if (flashPhase == 1) {
            drawSprite(g, scopeImage, screenWidth / 2 - 8, gameHeight / 2, 0x51, 19, 15, 14);
        } else if (flashPhase == 2) {
            drawSprite(g, scopeImage, screenWidth / 2 - 4, gameHeight / 2, 87, 10, 9, 9);
        } else if (flashPhase == 3) {
            drawSprite(g, scopeImage, screenWidth / 2 - 10, gameHeight / 2, 62, 0, 21, 21);
        }
    }
    
    /**
     * Paints the slot map: tiles by drawMapRows, target icons per occupied slot, a marker on one
     * target, the cursor and the timer.
     */
    private void drawLevelMap(Graphics g) {
        // i is the cursor row's y. Above 20 px it scrolls down in 30 px steps until i is at least
        // 35; otherwise it scrolls up until i is no lower than gameHeight - 62.
        int i = scrollY + 19 + (rows - cursorRow) * 30;
        resetClip(g);
        g.setColor(65535);
        g.fillRect(0, 0, screenWidth, gameHeight);
        // keep the cursor row visible
        if (i < 20) {
            for (; scrollY + 19 + (rows - cursorRow) * 30 < 35; scrollY += 30) {
            }
        } else {
            for (; scrollY + 19 + (rows - cursorRow) * 30 > gameHeight - 62; scrollY -= 30) {
            }
        }
        int mapTop = scrollY;
        drawMapRows(g, mapTop, rows);
        if (hasRouteMap > 0) {
            drawSprite(g, scopeImage, 3, gameHeight - 85, 28, 0x15, 14, 36);
        }
        drawSprite(g, scopeImage, (screenWidth - 3) - 0x13, gameHeight - 86, 0x2b, 0x15, 0x15, 36);
        for (int i2 = 0; i2 < rows; i2++) {
            for (int i3 = 0; i3 < 4; i3++) {
                int j3 = 0;
                if (level >= 3) {
                    // From level 3 on, targets jitter by 0 or 1 px on each repaint.
                    j3 = randomRange(0, 2);
                }
                int l3;
                // Slot index is column + row * 4, with row 0 at the top of the map. The icon comes
                // from scopeImage at y k2 * 10 + 3, one icon per content code.
                int k2 = slotContents[i3 + i2 * 4];
                // Content 6 marks the route in level 5 and is not drawn as a target.
                if (k2 >= 0 && (level != 5 || k2 != 6)) {
                    l3 = mapTop + 51 + i2 * 30;
                    if (l3 > 0) {
                        if (columnOf[i3 + i2 * 4] <= 2) {
                            drawSprite(g, scopeImage, screenWidth / 2 - 58 + i3 * 31 + j3, l3, 0, k2 * 10 + 3, 12, 10);
                        } else {
                            drawSprite(g, scopeImage, screenWidth / 2 - 48 + i3 * 31 + j3, l3, 0, k2 * 10 + 3, 12, 10);
                        }
                    }
                }
            }
        }
        // The marker shows only while cooldown is at most 1 and a target is on the map.
        if (cooldown <= 1 && activeTargets > 0 && itemType <= 2) {
            // A new slot is picked on every paint, so the marker can jump between targets.
            pickHighlightSlot();
            if (columnOf[highlightSlot] <= 2) {
                drawSprite(g, scopeImage, screenWidth / 2 - 37 + highlightSlot % 4 * 20, mapTop + 32 + highlightSlot / 4 * 30, 91, 5, 5, 5);
            } else {
                drawSprite(g, scopeImage, screenWidth / 2 - 29 + highlightSlot % 4 * 20, mapTop + 32 + highlightSlot / 4 * 30, 91, 5, 5, 5);
            }
        }
        // The cursor's y counts rows from the bottom, matching the slot formula in setPlayState.
        drawSprite(g, scopeImage, (screenWidth / 2 - 57) + cursorCol * 31, mapTop + 13 + (rows - cursorRow) * 30, 11, 20, 17, 18);
        if (isTimed == 1) {
            g.setColor( 0xff0000 );
            g.drawString( "" + timeLeft, 2, 2, Graphics.LEFT | Graphics.TOP );
            g.drawString( "" + timeLeft, 2, 2, Graphics.LEFT | Graphics.TOP );
        }
    }
    
    /**
     * Chooses the n-th occupied slot among slots 0 to 23, with n random below activeTargets.
     * Example: activeTargets 3 and n 1 pick the second occupied slot. If none is found, the loop
     * ends at 24.
     */
    private void pickHighlightSlot()
    {
        highlightSlot = 0;
        for( int i = activeTargets == 0 ? 0 : randomRange( 0, activeTargets ); highlightSlot < 24; highlightSlot++ )
        {
            if( slotContents[highlightSlot] >= 0 && i-- == 0 )
            {
                break;
            }
        }
    }
    
    /**
     * Returns a value from a to b - 1, so b must be greater than a. Example: randomRange(-2, 2)
     * gives -2, -1, 0 or 1.
     */
    public final int randomRange(int a, int b)
    {
        return a + Math.abs( random.nextInt() ) % ( b - a );
    }
    
    /**
     * Map row r is drawn at y = top + 37 + r * 30, and rows starting above y -28 are skipped. Each
     * tile is cut from searchImage at x = columnOf * 25.
     */
    private void drawMapRows(Graphics g, int top, int rowCount)
    {
        resetClip(g);
        g.drawImage( gameBgImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
        for( int row = 0; row < rowCount; row++ ) {
            for( int col = 0; col < 4; col++ ) {
                int tile = columnOf[col + row * 4];
                int y = top + 37 + row * 30;
                if( y > -28 ) {
                    drawSprite( g, searchImage, screenWidth / 2 - 60 + col * 31, y, tile * 25, 65, 25, 25);
                }
            }
        }
    }
    
    /**
     * Draws the banner box across the middle of the play area. Style 0 serves the level-won banner
     * and style 1 the failure banners; callers set their own text colour afterwards.
     */
    private void drawBanner(Graphics g, int style)
    {
        resetClip(g);
        if (style == 0) {
            g.setColor(65280);
        } else if (style == 1) {
            g.setColor(16728064);
        } else {
            g.setColor(246, 242, 132);
        }
        // The banner is three quarters of the screen wide and centred. '-' binds tighter than
        // '>>', so x is (screenWidth - width) / 2. Example: screen width 240 gives a 180 px
        // banner at x 30.
        int width = screenWidth / 2 + screenWidth / 4;
        int height = largeFont.getHeight() + 4;
        int x = screenWidth - width >> 1;
        int y = gameHeight / 2;
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width - 2, height - 2);
        g.drawRect(x, y, width, height);
        g.setColor(32896);
    }
    
    /**
     * Paints playState 2: background and map rows, then the page for subState. The scroll limits
     * here, 31 and gameHeight - 45, differ from those of the map view.
     */
    private void drawOverlay(Graphics g)
    {
        int i = scrollY + 19 + (rows - cursorRow) * 30;
        resetClip(g);
        g.drawImage( gameBgImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
        if (i < 31) {
            for (; scrollY + 19 + (rows - cursorRow) * 30 < 31; scrollY += 30) {
            }
        } else {
            for (; scrollY + 19 + (rows - cursorRow) * 30 > gameHeight - 45; scrollY -= 30) {
            }
        }
        drawMapRows(g, scrollY, rows);
        int j = screenWidth / 2;
        switch (subState) {
            default:
                break;
            case 9:
            {
                for(int t = -82; t < 79; t = t+5) {
                    drawSplash( g );
                }
                resetClip( g );
                g.setColor(10053120);
                g.setFont(largeFont);
                g.drawString( strings[32], screenWidth / 2, gameHeight / 2 - 75, Graphics.HCENTER | Graphics.TOP );
                g.setColor(0);
                g.setFont(largeFont);
                // The summary puts timesStruck and hostageHits between strings[33], strings[34]
                // and strings[35].
                g.drawString( strings[33] + "" + timesStruck + strings[35], screenWidth / 2 , gameHeight / 2 - 32, Graphics.HCENTER | Graphics.TOP );
                g.drawString( strings[34] + "" + hostageHits +  strings[35], screenWidth / 2 , gameHeight / 2 - 12, Graphics.HCENTER | Graphics.TOP );
                break;
            }
            case 10:
                drawMessage(g, 3);
                break;

            case 11:
                drawMessage(g, 2);
                break;

            case 12:
                drawMessage(g, 4);
                break;

            case 0:
                drawBanner(g, 0);
                g.setColor(0);
                g.setFont(largeFont);
                g.drawString(strings[13], j, gameHeight / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                break;

            case 1:
                drawBanner(g, 1);
                g.setFont(largeFont);
                g.setColor(0xffffff);
                g.drawString(strings[14], j, gameHeight / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                break;

            case 2:
                drawBanner(g, 1);
                g.setColor(0xffffff);
                g.setFont(largeFont);
                g.drawString(strings[16], j, gameHeight / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                break;

            case 3:
                drawBanner(g, 1);
                g.setFont(largeFont);
                g.setColor(0xffffff);
                g.drawString(strings[14], j, gameHeight / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                break;

            case 8:
                drawBanner(g, 1);
                g.setFont(largeFont);
                g.setColor(0xffffff);
                g.setFont(largeFont);
                g.drawString(strings[15], j, gameHeight / 2 + 2, Graphics.HCENTER | Graphics.TOP);
                break;
            case 4:
                drawMessage(g, 0);
                break;

            case 5:
                drawMessage(g, 0);
                break;
            case 6:
            {
                // mini map of the target route
                resetClip(g);
                g.setColor(0);
                g.fillRect(0, gameHeight - 60, 50, 60);
                g.setColor(0xffffff);
                g.fillRect(2, gameHeight - 58, 46, 56);
                g.setColor(0xcccccc);
                // The mini map grid is taller from level 3 on, where maps have 6 rows.
                if (level < 3) {
                    for (int i3 = 5; i3 < 50; i3 += 10) {
                        if (i3 == 5 || i3 == 45) {
                            g.drawLine(i3, gameHeight - 56, i3, (gameHeight - 56) + 30);
                        } else {
                            g.drawLine(i3, gameHeight - 56, i3, (gameHeight - 56) + 24);
                        }
                    }
                    for (int i4 = gameHeight - 56; i4 < gameHeight - 23; i4 += 6) {
                        g.drawLine(5, i4, 45, i4);
                    }
                } else {
                    for (int i3 = 5; i3 < 50; i3 += 10) {
                        if (i3 == 5 || i3 == 45) {
                            g.drawLine(i3, gameHeight - 56, i3, (gameHeight - 56) + 42);
                        } else {
                            g.drawLine(i3, gameHeight - 56, i3, (gameHeight - 56) + 36);
                        }
                    }

                    for (int i4 = gameHeight - 56; i4 < gameHeight - 11; i4 += 6) {
                        g.drawLine(5, i4, 45, i4);
                    }
                }
                // Walks spawnSequence from entry 0 while the current delay is not negative and the
                // next entry is route content (5 or 6). Entries before progress are black, the
                // current one red, and later ones use another colour with a red line from the
                // previous entry. That lookup runs only for i3 > progress, so i3 - 1 is never
                // negative. Slot s sits in grid column s % 4 and row s / 4, in cells 10 x 6 px.
                int i3 = 0;
                for (boolean flag = true; flag;) {
                    int j3 = spawnSequence[i3 * 3 + 1] % 4;
                    int k3 = spawnSequence[i3 * 3 + 1] / 4;
                    if (level == 5) {
                        // Level 5 writes content 6 into each route slot. drawLevelMap hides it,
                        // and spawnTargets then treats those slots as taken.
                        slotContents[spawnSequence[i3 * 3 + 1]] = 6;
                    }
                    if (i3 == progress) {
                        g.setColor(16711680);
                    } else if (i3 < progress) {
                        g.setColor(0);
                    } else {
                        g.setColor(16711680);
                        int i4 = spawnSequence[(i3 - 1) * 3 + 1] % 4;
                        int j4 = spawnSequence[(i3 - 1) * 3 + 1] / 4;
                        g.drawLine(11 + i4 * 10, (gameHeight - 53) + j4 * 6, 11 + j3 * 10, (gameHeight - 53) + k3 * 6);
                        g.setColor(43690);
                    }
                    g.fillRect(6 + j3 * 10, (gameHeight - 55) + k3 * 6, 9, 5);
                    flag = spawnSequence[i3 * 3 + 2] >= 0
                    && (spawnSequence[i3 * 3 + 3] == 5 || spawnSequence[i3 * 3 + 3] == 6);
                    i3++;
                }

                break;
            }
            case 7:
                drawMessage(g, 1);
                break;
        }
    }
    
    /**
     * Draws a message page: a heading chosen by heading on the first page, then the text for
     * animPos wrapped to two thirds of the panel width, with arrows toward earlier and later
     * pages.
     */
    private void drawMessage(Graphics g, int heading)
    {
        for(int t = -82; t < 79; t = t+5) {
            drawSplash( g );
        }
        g.setColor(10053120);
        g.setFont(largeFont);
        resetClip(g);
        int l1 = screenHeight / 8;
        // Headings show only on the first page of a range, and subState 7 turns heading 2 into 1.
        if (animPos == scrollStart) {
            if (subState == 7 && heading == 2) {
                heading = 1;
            }
            if (heading == 0) {
                g.drawString( strings[17], screenWidth / 2, l1 + 2, Graphics.HCENTER | Graphics.TOP );
                if (animPos == 2) {
                    menuIndex = 1;
                }
            } else if (heading == 1) {
                drawSprite( g, dialogImage, screenWidth / 2 - 73, gameHeight / 2 - 89, 0x78, 17, 32, 9);
            } else if (heading == 2) {
                g.drawString( strings[18], screenWidth / 2, l1 + 2, Graphics.HCENTER | Graphics.TOP );
            } else if (heading == 3) {
                g.drawString( strings[16], screenWidth / 2, l1 + 2, Graphics.HCENTER | Graphics.TOP );
            } else if (heading == 4) {
                g.drawString( strings[19], screenWidth / 2, l1 + 2, Graphics.HCENTER | Graphics.TOP );
                menuIndex = 1;
            }
        }

        // animPos selects the page text; values without a case keep the previous page's
        // messageLines.
        switch (animPos) {

            case 0:
                messageLines = wrapText(bodyFont, strings[50], panelWidth - (panelWidth / 3));
                break;
            case 2:
                messageLines = wrapText(bodyFont, strings[52], panelWidth - (panelWidth / 3));
                break;

            case 3:
                messageLines = wrapText(bodyFont, strings[51], panelWidth - (panelWidth / 3));
                break;

            case 6:
                messageLines = wrapText(bodyFont, strings[40], panelWidth - (panelWidth / 3));
                break;

            case 8:
                messageLines = wrapText(bodyFont, strings[41], panelWidth - (panelWidth / 3));
                break;

            case 10:
                messageLines = wrapText(bodyFont, strings[42], panelWidth - (panelWidth / 3));
                break;

            case 12:
                messageLines = wrapText(bodyFont, strings[43], panelWidth - (panelWidth / 3));
                break;

            case 13:
                messageLines = wrapText(bodyFont, strings[44], panelWidth - (panelWidth / 3));
                break;

            case 14:
                messageLines = wrapText(bodyFont, strings[45], panelWidth - (panelWidth / 3));
                break;

            default:
                break;

            case 16:
                messageLines = wrapText(bodyFont, strings[46], panelWidth - (panelWidth / 3));
                break;

            case 17:
                messageLines = wrapText(bodyFont, strings[47], panelWidth - (panelWidth / 3));
                break;

            case 18:
                messageLines = wrapText(bodyFont, strings[48], panelWidth - (panelWidth / 3));
                break;

            case 19:
                messageLines = wrapText(bodyFont, strings[49], panelWidth - (panelWidth / 3));
                break;

            case 22:
                messageLines = wrapText(bodyFont, strings[37], panelWidth - (panelWidth / 3));
                break;
        }
        g.setColor( 0x000000 );
        g.setFont(largeFont);
        // The bottom arrows blink with the parity of stateTicks, which keeps falling below zero on
        // these pages, hence Math.abs.
        if( animPos > scrollStart ) {
            drawSprite( g, dialogImage, screenWidth / 2 + 39, gameHeight - gameHeight / 8 - 5 - 9, 0x12 + Math.abs(stateTicks) % 2 * 34, 0x11, 0x12, 9);
        }

        if( animPos < scrollEnd ) {
            drawSprite( g, dialogImage, screenWidth / 2 - 62, gameHeight - gameHeight / 8 - 5 - 9, Math.abs(stateTicks) % 2 * 34, 0x11, 0x12, 9);
        }
        // Shown lines run from menuPage * linesPerPage to the next page start or the end of
        // messageLines.
        int j2 = messageLines.length;
        int k2 = menuPage * linesPerPage;
        int l2 = 0;
        if (k2 + linesPerPage >= j2) {
            l2 = j2;
        } else {
            l2 = k2 + GameScreen.linesPerPage;
        }
        for (int i3 = k2; i3 < l2; i3++) {
            if (animPos == 0 || animPos == 2 || animPos == 3 || animPos == 12) {
                g.drawString( messageLines[i3], screenWidth / 8 + 8, l1 + 2 + bodyFont.getHeight() + bodyFont.getHeight() * (i3 % linesPerPage), 0 );
            } else {
                g.drawString( messageLines[i3], screenWidth / 8 + 8, l1 + 2 + bodyFont.getHeight() + bodyFont.getHeight() * (i3 % linesPerPage), 0 );
            }
        }

    }
    
    /**
     * Draws labels at the bottom-left and bottom-right corners in white, each drawn twice 1 px
     * apart. A null label is skipped.
     */
    private void drawSideLabels(Graphics g, String leftLabel, String rightLabel, int bgColor, int sy)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(bgColor);
        g.setColor(0xffffff);
        if(leftLabel != null) {
            g.drawString( leftLabel, 0, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT );
            g.drawString( leftLabel, 1, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT );
        }
        if(rightLabel != null) {
            g.drawString( rightLabel, screenWidth - 1, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT );
            g.drawString( rightLabel, screenWidth , screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT );
        }
    }
    
    /**
     * Writes the six high scores into records 5 to 10 in table order; errors are ignored.
     */
    private void saveScores() {
        try {
            recordStore = RecordStore.openRecordStore( "record", false );
            for(int i = 0; i < 6; i++) {
                writeScore( recordBuffer, highScores[i], 0 );
                recordStore.setRecord( i + 5, recordBuffer, 0, recordBuffer.length );
            }
            recordStore.closeRecordStore();
        }
        catch(Exception e) {}
    }
    
    /**
     * Inserts score at the first place whose entry is not above it and shifts lower entries down,
     * dropping the last. A score below all six, or equal to the entry at its place, changes
     * nothing. Example: table 900, 500, 300, 0, 0, 0 and score 400 give 900, 500, 400, 300, 0, 0.
     */
    private void insertScore() {
        int i = 0;
        for( ; i < 6 && score < highScores[i] ; i++) {
        }
        if( i == 6 ) {
            return;
        }
        if(score == highScores[i]) {
            return;
        }
        for( int j = 5; j > i; j-- ) {
            highScores[j] = highScores[j - 1];
        }
        highScores[i] = score;
    }
    
    /**
     * Stores value big-endian in four bytes at offset.
     */
    private void writeInt(byte[] buffer, int value, int offset) {
        buffer[offset + 0] = (byte)(value >> 24 & 0xFF);
        buffer[offset + 1] = (byte)(value >> 16 & 0xFF);
        buffer[offset + 2] = (byte)(value >> 8 & 0xFF);
        buffer[offset + 3] = (byte)(value >> 0 & 0xFF);
    }
    
    /**
     * value >> 32 equals value, because Java masks int shift distances to five bits, so byte 0
     * gets the low 8 bits and bytes 1 to 3 get bits 24 to 31, 16 to 23 and 8 to 15.
     */
    private void writeScore( byte[] buffer, int value, int offset )
    {
        buffer[offset + 0] = (byte)( value >> 32 & 0xFF );
        buffer[offset + 1] = (byte)( value >> 24 & 0xFF );
        buffer[offset + 2] = (byte)( value >> 16 & 0xFF );
        buffer[offset + 3] = (byte)( value >> 8 & 0xFF );
    }
    
    /**
     * Draws the width x height region at (srcX, srcY) of a sprite sheet at (x, y). It clips to the
     * target rectangle and offsets the whole image, then resets the clip so later drawing is not
     * cut off. Example: (11, 20, 17, 18) draws the 17 x 18 region starting at (11, 20).
     */
    private void drawSprite( Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height )
    {
        g.setClip( x, y, width, height );
        g.drawImage( image, x - srcX, y - srcY, 0 );
        resetClip( g );
    }
    
    /**
     * Draws text centred at x in color, with a one-pixel outline made from four shifted copies.
     */
    private void drawOutlinedText(Graphics g, String s, int x, int y, int outlineColor, int color) {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString(s, x + 1, y, Graphics.HCENTER | Graphics.TOP);
        g.drawString(s, x, y - 1, Graphics.HCENTER | Graphics.TOP);
        g.drawString(s, x, y + 1, Graphics.HCENTER | Graphics.TOP);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.HCENTER | Graphics.TOP);
    }
    
    /**
     * Sets the clip back to the full screen; drawSprite calls this after every sprite.
     */
    private void resetClip(Graphics g)
    {
        g.setClip( 0, 0, screenWidth, screenHeight );
    }
    
    /**
     * Fills the screen in the menu background colour and leaves black selected for the text that
     * follows.
     */
    private void clearScreen(Graphics g)
    {
        g.setClip( 0, 0, screenWidth, screenHeight );
        g.setColor(0x83C0C0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
    }
    
    /**
     * Handles a remapped game key by playState: map cursor and view keys, aiming and firing, or
     * page navigation.
     */
    private void handleGameKey(int keyCode)
    {
        // This tests the raw code, so a raw -22 always pauses. The -22 page actions below are
        // reached through number key 5, which processKey turns into -22 in playState 2.
        if( lastKeyCode == -22 )
        {
            returnToGame = 1;
            setScreen( 5 );
            return;
        }
        switch( playState )
        {
            case 0:
                switch( keyCode )
                {
                    // Column moves clamp at 0 and 3 without a repaint. -1 raises cursorRow because
                    // rows count from the bottom.
                    case -3:
                        cursorCol--;
                        if( cursorCol < 0 )
                        {
                            cursorCol = 0;
                            break;
                        }
                        repaint();
                        break;
                    case -4:
                        cursorCol++;
                        if( cursorCol >= 4 )
                        {
                            cursorCol = 3;
                            break;
                        }
                        repaint();
                        break;
                    case -1:
                        cursorRow++;
                        if( cursorRow >= rows )
                        {
                            cursorRow--;
                            break;
                        }
                        repaint();
                        break;
                    case -2:
                        cursorRow--;
                        if( cursorRow < 0 )
                        {
                            cursorRow = 0;
                            break;
                        }
                        repaint();
                        break;
                    // Enters the aiming view on the slot under the cursor; keyCooldown blocks an
                    // immediate switch back.
                    case -8:
                        if( keyCooldown == 0 )
                        {
                            keyCooldown = 6;
                            setPlayState( 1 );
                        }
                        break;
                    // Shows the level's first briefing page again, and only that page.
                    case KEY_NUM9:
                        animPos = briefingPages[level * 2];
                        scrollStart = animPos;
                        scrollEnd = briefingPages[level * 2];
                        subState = 7;
                        setPlayState( 2 );
                        break;
                    // Opens the route mini map in levels that have one.
                    case KEY_NUM7:
                        if( hasRouteMap > 0 )
                        {
                            subState = 6;
                            setPlayState( 2 );
                        }
                        break;
                }
                break;
            case 1:
                // Keys are ignored in the aiming view during a hit animation, at a threat of 8 or
                // more, and while a shot waits for the next tick.
                if( threat < 8 && animFrame < 3 && firePending == 0 )
                {
                    switch( keyCode )
                    {
                        case -8:
                            if( inTick || keyCooldown != 0 )
                            {
                                break;
                            }
                            keyCooldown = 6;
                            setPlayState( 0 );
                            break;
                        case -5:
                            // A shot needs full charge; the worker thread fires it on its next
                            // tick.
                            if( charge >= 4 )
                            {
                                firePending = 1;
                            }
                            break;
                        // Direction keys move the window the same way as tickGame's held-key
                        // repeat.
                        case -4:
                            shiftX -= 4;
                            break;
                        case -3:
                            shiftX += 4;
                            break;
                        case -2:
                            shiftY -= 4;
                            break;
                        case -1:
                            shiftY += 4;
                            break;
                    }
                }
                break;
            case 2:
                switch( subState )
                {
                    // Confirm skips the wait on the level-won banner with the same result as
                    // advanceSubState.
                    case 0:
                        if( level == 2 )
                        {
                            subState = 12;
                            animPos = 22;
                            scrollStart = 22;
                            scrollEnd = 22;
                            setPlayState( 2 );
                            return;
                        }
                        score += bonusValue;
                        startLevel( level + 1 );
                        break;
                    // Any key closes the mini map and returns to the map view.
                    case 6:
                        setPlayState( 0 );
                        break;
                    case 9:
                    {
                        // timesStruck reaching 5 or hostageHits reaching 2 ends the run and stores
                        // the score. Otherwise play resumes in the view held in pendingAction,
                        // with threat cleared and a fresh cooldown.
                        if( timesStruck >= 5 || hostageHits >= 2 )
                        {
                            animPos = 0;
                            scrollStart = 0;
                            scrollEnd = 0;
                            subState = 4;
                            setPlayState( 2 );
                            insertScore();
                            saveScores();
                            return;
                        }
                        threat = 0;
                        cooldown = 60;
                        setPlayState( pendingAction );
                        return;
                    }
                    case 10:
                    case 11:
                    case 5:
                    case 7:
                    case 4:
                    case 12:
                    {
                        switch( keyCode )
                        {
                            // -22 leaves a message page, with an effect that depends on the page.
                            // Page 7 starts the map, and 11 (level 3's opening page) moves to the
                            // level's second page. Page 10 goes to the summary, and 12 records
                            // trainingDone and returns to mission select. The rest end the run on the
                            // score screen, or on mission select in levels up to 2.
                            case -22:
                            {
                                if( subState == 7 )
                                {
                                    setPlayState( 0 );
                                    break;
                                }
                                if( subState == 11 )
                                {
                                    subState = 7;
                                    animPos = briefingPages[level * 2 + 1];
                                    scrollStart = animPos;
                                    scrollEnd = briefingPages[level * 2 + 1];
                                    setPlayState( 2 );
                                    break;
                                }
                                if( subState == 10 )
                                {
                                    subState = 9;
                                    repaint();
                                    break;
                                }
                                if( subState == 5 )
                                {
                                    scoreMode = 1;
                                    if( level <= 2 )
                                    {
                                        setScreen( 2 );
                                        break;
                                    }
                                    else
                                    {
                                        setScreen( 3 );
                                        break;
                                    }
                                }
                                if( subState == 12 )
                                {
                                    trainingDone = 1;
                                    saveProgress();
                                    setScreen( 2 );
                                    break;
                                }
                                scoreMode = 1;
                                if( level <= 2 )
                                {
                                    setScreen( 2 );
                                    break;
                                }
                                else
                                {
                                    setScreen( 3 );
                                    break;
                                }
                            }
                            // -1 and -2 page back and forward within scrollStart to scrollEnd.
                            case -1:
                                if( animPos > scrollStart )
                                {
                                    animPos--;
                                    repaint();
                                }
                                break;
                            case -2:
                                if( animPos < scrollEnd )
                                {
                                    animPos++;
                                    repaint();
                                }
                                break;
                        }
                        break;
                    }
                }
                break;
        }
    }
    
    /**
     * Writes trainingDone into record 1; errors are ignored.
     */
    private void saveProgress() {
        try {
            recordStore = RecordStore.openRecordStore( "record", false );
            writeInt( recordBuffer, trainingDone, 0 );
            recordStore.setRecord( 1, recordBuffer, 0, recordBuffer.length );
            recordStore.closeRecordStore();
        }
        catch(Exception e) {}
    }
    
    /**
     * Until a language is loaded, keys go to chooseLanguage. After that each press sets keyHeld
     * and lastKey for tickGame's repeat, keeps the raw code in lastKeyCode and runs processKey.
     */
    protected final void keyPressed( int keyCode )
    {
        if(screenState == 16) {
            chooseLanguage( keyCode );
        } else {
            keyHeld = true;
            lastKey = keyCode;
            lastKeyCode = keyCode;
            processKey();
            repaint();
        }
    }
    
    /**
     * Remaps lastKey for the current screen, then dispatches on screenState. On the game screen
     * number 5 becomes -5, or -22 on pages, and 0, 8, 2, 4 and 6 become -8, -2, -1, -3 and -4.
     */
    public final void processKey()
    {
        // map number keys onto the direction and soft key codes
        if( screenState == 13 ) {
            switch( lastKey ) {
                case -5:
                case KEY_NUM5:
                    lastKey = -5;
                    if( playState == 2 ) {
                        lastKey = -22;
                    }
                    break;
                case KEY_NUM0:
                    lastKey = -8;
                    break;
                case KEY_NUM8:
                    lastKey = -2;
                    break;
                case KEY_NUM2:
                    lastKey = -1;
                    break;
                case KEY_NUM4:
                    lastKey = -3;
                    break;
                case KEY_NUM6:
                    lastKey = -4;
                    break;
                default:
                break;
            }
        }
        // On pause, main menu and mission select, number 5 becomes -21, which their handlers treat
        // like -5.
        if(screenState == 5 || screenState == 1 || screenState == 2) {
            switch( lastKey ) {
                case KEY_NUM8:
                    lastKey = -2;
                    break;
                case KEY_NUM5:
                    lastKey = -21;
                    break;
                case KEY_NUM2:
                    lastKey = -1;
                    break;
                default:
                break;
            }
        }
        if(screenState == 10) {
            switch( lastKey ) {
                case KEY_NUM8:
                    lastKey = -2;
                    break;
                case KEY_NUM2:
                    lastKey = -1;
                    break;
                default:
                break;
            }
        }
        switch(screenState) {
            case 13: // Game
                handleGameKey( lastKey );
                return;

            // On the title -21 opens the main menu, and -22, -5 or number 5 start level 3
            // directly. menuIndex is reset after any key.
            case 0: // Title
                if(lastKey == -21) {
                    setScreen( 1 ); // Menu
                } else if(lastKey == -22 || lastKey == -5 || lastKey == KEY_NUM5) {
                    cursorCol = 0;
                    cursorRow = 0;
                    if(menuIndex == 0) {
                        startLevel( 3 );
                    } else {
                        startLevel(3);
                    }
                    setScreen( 13 );
                }
                menuIndex = 0;
                break;

            case 1: // Menu
                handleMainMenuKey(lastKey);
                break;

            case 2: // Mission select
                handleMissionSelectKey(lastKey);
                break;

            case 3: // Score
                // -21 repaints the score screen in place; -22 returns to pause or to the main menu
                // with the scores entry highlighted.
                if(lastKey == -21) {
                    setScreen( 3 );
                    repaint();
                    serviceRepaints();
                } else if(lastKey == -22) {
                    if(returnToGame != 0) {
                        setScreen( 5 ); // Pause
                        scoreMode = 0;
                        selectedIndex = 2;
                    } else {
                        setScreen( 1 ); // Menu
                        scoreMode = 0;
                        menuIndex = 2;
                    }
                }
                break;

            case 6: // Sound
                // -21 toggles music and saves the setting, which applies from the next playTrack
                // call.
                if(lastKey == -21) {
                    musicOn = 1 - musicOn;
                    repaint();
                    serviceRepaints();
                    saveSettings();
                } else if(lastKey == -22) {
                    if(returnToGame != 0) {
                        setScreen( 5 ); // Pause
                        menuIndex = 2;
                    } else {
                        setScreen( 1 ); // Menu
                        menuIndex = 3;
                    }
                }
                break;

            case 12: // About
                if(lastKey == -22) {
                    if(returnToGame != 0) {
                        setScreen( 5 ); // Pause
                        menuIndex = 3;
                    } else {
                        setScreen( 1 ); // Menu
                        menuIndex = 4;
                    }
                }
                break;

            case 5: // Pause
                handlePauseKey(lastKey);
                break;

            case 11: // Ending
                // The ending can be left with -5 once the credits have scrolled to scrollEnd.
                if(lastKey == -5 && animPos >= scrollEnd) {
                    stopTrack();
                    scoreMode = 1;
                    setScreen( 3 ); // Score
                }
                break;
            case 10: // Help
                handleHelpKey(lastKey);
                break;
        }
        // Cleared so no later use repeats this key; the game screen returns above and keeps it.
        lastKey = 0;
    }
    
    /**
     * -22 resumes the game. Select opens entry selectedIndex: resume, help, scores, sound, about,
     * or leave to the title. -1 and -2 move the row with wrap-around, where (selectedIndex + 5) %
     * 6 is one row up.
     */
    private void handlePauseKey(int keyCode)
    {
        switch( keyCode )
        {
            case -22:
                setScreen( 13 );
                break;
            case -5:
            case -21:
                switch( selectedIndex )
                {
                    case 0:
                        setScreen( 13 );
                        selectedIndex = 0;
                        break;
                    case 1:
                        setScreen( 10 );
                        selectedIndex = 0;
                        break;
                    case 2:
                        scoreMode = 0;
                        setScreen( 3 );
                        selectedIndex = 0;
                        break;
                    case 3:
                        setScreen( 6 );
                        selectedIndex = 0;
                        break;
                    case 4:
                        setScreen( 12 );
                        selectedIndex = 0;
                        break;
                    case 5:
                        // Leaving to the title clears returnToGame, so sub-screens return to the
                        // main menu again.
                        setScreen( 0 );
                        returnToGame = 0;
                        menuIndex = 0;
                        selectedIndex = 0;
                        break;
                }
                break;
            case -1:
                selectedIndex = (selectedIndex + 5) % 6;
                repaint();
                break;
            case -2:
                selectedIndex = (selectedIndex + 1) % 6;
                repaint();
                break;
            }
    }
    
    /**
     * -22 goes back to the main menu. Both entries start level 3 once unlocked, and -1 and -2 both
     * toggle between the two entries.
     */
    private void handleMissionSelectKey(int keyCode)
    {
        switch( keyCode )
        {
            default:
                break;
            case -22:
                setScreen( 1 );
                returnToGame = 0;
                menuIndex = 0;
                break;
            case -5:
            case -21:
                // The second entry stays locked until trainingDone is 1, which is set after level 2's
                // closing page.
                if(menuIndex != 0 && trainingDone != 1) {
                    repaint();
                    break;
                }
                cursorCol = 0;
                cursorRow = 0;
                if(menuIndex == 0) {
                    startLevel( 3 );
                } else {
                    startLevel(3);
                }
                setScreen( 13 );
                break;
            case -1:
            case -2:
                menuIndex = (menuIndex + 1) % 2;
                repaint();
                break;
        }
    }
    
    /**
     * Level numbers 0 to 6 index rowCounts, levelSequences and briefingPages; any higher number ends
     * the game with the credits. Levels 0 and 3 reset score, lives and counters. Every start from
     * the menus uses level 3.
     */
    private void startLevel(int lx)
    {
        keyCooldown = 0;
        bonusValue = 1000;
        if( lx > 6 )
        {
            setScreen( 11 );
            return;
        }
        // rows also sets slotCount below, so random spawns stay inside the level's map.
        rows = rowCounts[lx];
        for( int i1 = 0; i1 < 28; i1++ )
        {
            slotContents[i1] = -1;
        }
        
        // spawnIndex starts at -1 and delayTicks at 1. The first map tick counts delayTicks down
        // to 0, and spawnTargets then begins with entry 0.
        spawnIndex = -1;
        progress = 0;
        delayTicks = 1;
        slotCount = rows * 4;
        activeTargets = 0;
        threat = 0;
        cooldown = 60;
        targetLives = 0;
        // spawnSequence is refilled from levelSequences on every level start because spawnTargets
        // writes chosen slots into it during play.
        for( int j2 = 0; j2 < 30; j2++ )
        {
            spawnSequence[j2] = levelSequences[lx][j2];
        }
        
        switch( lx )
        {
            case 0:
                timesStruck = 0;
                hostageHits = 0;
                lives = 1;
                score = 0;
                hasRouteMap = 0;
                isTimed = 0;
                break;
            case 1:
                hasRouteMap = 1;
                isTimed = 0;
                break;
            case 2:
                // Timed levels reset their clock; untimed ones clear isTimed so tickTimer does
                // nothing.
                timeLeft = 60;
                timerTick = 0;
                hasRouteMap = 1;
                isTimed = 1;
                break;
            case 3:
                timesStruck = 0;
                hostageHits = 0;
                lives = 1;
                score = 0;
                hasRouteMap = 0;
                isTimed = 0;
                break;
            case 4:
                hasRouteMap = 0;
                isTimed = 0;
                break;
            case 5:
                timeLeft = 90;
                timerTick = 0;
                hasRouteMap = 1;
                isTimed = 1;
                break;
            case 6:
                targetLives = 3;
                hasRouteMap = 0;
                isTimed = 0;
                break;
        }
        level = lx;
        // briefingPages holds each level's first and last briefing page at level * 2 and level * 2 +
        // 1. Level 3 opens on its first page alone (subState 11) and shows the second after
        // confirm. Other levels show the whole range under subState 7. Example: level 5 pages from
        // 16 to 17.
        if( level == 3 )
        {
            subState = 11;
            animPos = briefingPages[level * 2];
            scrollStart = animPos;
            scrollEnd = briefingPages[level * 2];
        }
        else
        {
            subState = 7;
            animPos = briefingPages[level * 2];
            scrollStart = animPos;
            scrollEnd = briefingPages[level * 2 + 1];
        }
        setPlayState( 2 );
    }
    
    /**
     * Prepares the view, then stores state. 0 and 2 reset the map scroll; 1 turns the cursor into
     * a slot, selects it and takes one step, so the item has a position before the first paint.
     */
    private void setPlayState(int state) {
        switch(state) {
            case 0:
                // Example: gameHeight 320 and 4 rows give scrollY 110; the draw methods then
                // adjust it in 30 px steps.
                scrollY = gameHeight - rows * 30 - 90;
                repaint();
                break;
            case 1:
                // Example: rows 4, cursorCol 2 and cursorRow 0 give slot 2 + 3 * 4 = 14, in the
                // bottom row.
                int slot = cursorCol + (rows - cursorRow - 1) * 4;
                selectSlot(slot);
                advanceStep();
                repaint();
                break;
            case 2:
                scrollY = gameHeight - rows * 30 - 90;
                repaint();
                break;
        }
        playState = state;
    }
    
    /**
     * One movement step of the aiming view. A running hit animation moves on first; otherwise,
     * from level 3, the figure's count or the item's path advances, and threat grows while the
     * item pauses. In levels 0 to 2 the item keeps the place computePositions gave it.
     */
    private void advanceStep()
    {
        // Frame 3 to 4 clears threat. From frame 4 an item without a figure jumps to 6, and one
        // with a figure counts up, with drawGameField showing an effect at frames 4 and 5.
        if( itemType >= 0 && animFrame == 3 ) {
            animFrame++;
            threat = 0;
        } else if( itemType >= 0 && animFrame >= 4 ) {
            if( attachDir < 0 ) {
                animFrame = 6;
            } else {
                animFrame++;
            }
        } else if( level >= 3 ) {
            if(attachDir >= 0 && pose >= 3) {
                pose++;
            } else if(itemType >= 0) {
                // About six times in ten the figure changes pose to 1 or 2, and its x jitters by
                // -2 to 1 px around anchorBaseX.
                if(randomRange( 0, 10 ) <= 5) {
                    pose = randomRange( 1, 3);
                }
                anchorX = anchorBaseX + randomRange( -2, 2);
                // While threat is above zero the item stays on its current step. Only the anchor
                // and threat change, in the else branch below.
                if(threat <= 0) {
                    stepCount++;
                    // After 15 steps a new path starts at step 0 with a random phase, except for
                    // itemType 4; with cooldown under 22 only phases 0 and 1 are allowed.
                    if( stepCount >= 15 ) {
                        stepCount = 0;
                        if( itemType != 4 ) {
                            phase = randomRange( 0, 4);
                            if( cooldown < 22 ) {
                                phase %= 2;
                            }
                            computePositions();
                        }
                        if( itemType <= 2 || itemType == 5 ) {
                            // countdownStarts holds two values per itemType, one per phase pair.
                            // drawGameField shows 5 + countdownStart - stepCount while stepCount
                            // runs from countdownStart to countdownEnd. For countdownStart 3 this
                            // counts 5 down to 0 over steps 3 to 8.
                            countdownStart = countdownStarts[itemType * 2 + phase % 2];
                            countdownEnd = 5 + countdownStart;
                        }
                    }
                    // Example: itemType 0, phase 0 and stepCount 6 read -3, 0, 20 from
                    // movePathLeft, so the item sits 3 px left of baseX at a pause point.
                    if(phase < 2) {
                        switch(itemType) {
                        case 0:
                            spriteOffsetX = baseX + movePathLeft[stepCount * 3 + phase * 45];
                            spriteOffsetY = baseY + movePathLeft[stepCount * 3 +1 + phase * 45];
                            animFrame = movePathLeft[stepCount * 3 + 2 + phase * 45];
                            break;
                        case 1:
                            spriteOffsetX = baseX + movePathLow[stepCount * 3 + phase * 45];
                            spriteOffsetY = baseY + movePathLow[stepCount * 3 + 1 + phase * 45];
                            animFrame = movePathLow[stepCount * 3 + 2 + phase * 45];
                            break;
                        case 2:
                            animFrame = movePathMid[stepCount * 3 + 2 + phase * 45];
                            spriteOffsetX = baseX + movePathMid[stepCount * 3 + phase * 45];
                            spriteOffsetY = baseY + movePathMid[stepCount * 3 + 1 + phase * 45];
                            // anchorX follows the item for types 2 and 5, with random jitter
                            // before frame 2.
                            if( animFrame >= 2 ) {
                                anchorX = spriteOffsetX + 24;
                            } else {
                                anchorX = spriteOffsetX + randomRange( 0, 8);
                            }
                            break;
                        case 5:
                            spriteOffsetX = baseX + movePathRight[stepCount * 3 + phase * 45];
                            spriteOffsetY = baseY + movePathRight[stepCount * 3 + 1 + phase * 45];
                            animFrame = movePathRight[stepCount * 3 + 2 + phase * 45];
                            if( animFrame >= 2 ) {
                                anchorX = spriteOffsetX + 20;
                            } else {
                                anchorX = spriteOffsetX + randomRange(3, 8);
                            }
                            break;
                        default:
                            break;
                        }
                    } else {
                        // Phases 2 and 3 subtract the same path values, mirroring the movement,
                        // and place the figure 19 px further left.
                        switch(itemType) {
                        case 0:
                            spriteOffsetX = baseX - movePathLeft[stepCount * 3 + (phase - 2) * 45];
                            spriteOffsetY = baseY - movePathLeft[stepCount * 3 +1 + (phase - 2) * 45];
                            animFrame = movePathLeft[stepCount * 3 + 2 + (phase - 2) * 45];
                            break;
                        case 1:
                            spriteOffsetX = baseX - movePathLow[stepCount * 3 + (phase - 2) * 45];
                            spriteOffsetY = baseY - movePathLow[stepCount * 3 + 1 + (phase - 2) * 45];
                            animFrame = movePathLow[stepCount * 3 + 2 + (phase - 2) * 45];
                            break;
                        case 2:
                            animFrame = movePathMid[stepCount * 3 + 2 + (phase - 2) * 45];
                            spriteOffsetX = baseX - movePathMid[stepCount * 3 + (phase - 2) * 45];
                            spriteOffsetY = baseY - movePathMid[stepCount * 3 + 1 + (phase - 2) * 45];
                            if( animFrame >= 2 ) {
                                anchorX = spriteOffsetX - 19 - 24;
                            } else {
                                anchorX = spriteOffsetX - 19 - randomRange( 0, 8);
                            }
                            break;
                        case 5:
                            spriteOffsetX = baseX - movePathRight[stepCount * 3 + (phase - 2) * 45];
                            spriteOffsetY = baseY - movePathRight[stepCount * 3 + 1 + (phase - 2) * 45];
                            animFrame = movePathRight[stepCount * 3 + 2 + (phase - 2) * 45];
                            if( animFrame >= 2 ) {
                                anchorX = spriteOffsetX - 19 - 20;
                            } else {
                                anchorX = spriteOffsetX - 19 - randomRange(3, 8);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    // A frame value of 20 marks a pause point: the item shows frame 2. If cooldown
                    // has reached 0, threat rises: by one for itemType 1, otherwise straight to 8,
                    // or to 4 in level 6. threat 8 is what checkLevelEvents and checkMapEvents treat
                    // as failure.
                    if( animFrame >= 20 ) {
                        animFrame = 2;
                        if( cooldown == 0 ) {
                            if( itemType == 1 ) {
                                threat++;
                            } else {
                                if( level == 6 ) {
                                    threat = 4;
                                } else {
                                    threat = 8;
                                }
                            }
                        }
                    }
                } else {
                    if( phase < 2 ) {
                        switch( itemType ) {
                        case 2:
                            if( animFrame >= 2 ) {
                                anchorX = spriteOffsetX + 24;
                            } else {
                                anchorX = spriteOffsetX + randomRange( 0, 8);
                            }
                            break;
                        case 5:
                            if( animFrame >= 2 ) {
                                anchorX = spriteOffsetX + 20;
                            } else {
                                anchorX = spriteOffsetX + randomRange( 3, 8 );
                            }
                            break;
                        default:
                            break;
                        }
                    } else {
                        switch( itemType ) {
                        case 2:
                            if( animFrame >= 2 ) {
                                anchorX = spriteOffsetX - 19 - 24;
                            } else {
                                anchorX = spriteOffsetX - 19 - randomRange(0, 8);
                            }
                            break;
                        case 5:
                            if( animFrame >= 2 ) {
                                anchorX = spriteOffsetX - 19 - 20;
                            } else {
                                anchorX = spriteOffsetX - 19 - randomRange(3, 8);
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    // Each held step raises threat, by 4 in level 6 and by one elsewhere. Example:
                    // itemType 1 gets threat 1 at a pause point and reaches 8 seven steps later;
                    // in level 6 a threat of 4 becomes 8 on the next step.
                    if( level == 6 ) {
                        threat += 4;
                    } else {
                        threat++;
                    }
                }
            }
        }
        // The shake changes on every call, in levels 0 to 2 as well.
        shakeX = randomRange( 0, 4) - 2;
        shakeY = randomRange( 0, 8) - 4;
    }
    
    /**
     * Prepares the aiming view for a slot. It clears the aim and any pending shot, sets charge to
     * 3 so one tick makes firing possible, and loads the slot's item and figure with frame 1 and
     * pose 1. Levels 0 to 2 use the fixed phase slot * 3 % 4, for example 3 for slot 5; later
     * levels use a random one.
     */
    private void selectSlot(int slot) {
        selectedSlot = slot;
        charge = 3;
        firePending = 0;
        shiftX = 0;
        shiftY = 0;
        slotGroup = columnOf[slot];
        if( slotContents[slot] >= 0 ) {
            itemType = slotToType[slotContents[slot]];
            attachDir = slotToAttach[slotContents[slot]];
            animFrame = 1;
            pose = 1;
            if( level <= 2 ) {
                phase = slot * 3 % 4;
            } else {
                phase = randomRange( 0, 4);
            }
            computePositions();
        } else {
            itemType = -1;
            attachDir = -1;
            animFrame = 1;
            pose = 1;
        }
        lastTypeSeen = itemType;
    }
    
    /**
     * Sets the item and figure start offsets from the window centre for the current phase and
     * slotGroup, then stores them as baseX, baseY and anchorBaseX for advanceStep. Level 6 always
     * puts the figure at -8.
     */
    private void computePositions()
    {
        if( phase < 2 )
        {
            if( slotGroup <= 2 )
            {
                if( attachDir >= 0 && itemType != 2 )
                {
                    spriteOffsetX = -31;
                    spriteOffsetY = 39;
                    anchorX = -52;
                    anchorY = 39;
                }
                else
                {
                    spriteOffsetX = -52;
                    spriteOffsetY = 39;
                    anchorY = 39;
                }
            }
            else if( attachDir >= 0 && itemType != 2 )
            {
                spriteOffsetX = 20;
                spriteOffsetY = 39;
                anchorX = -3;
                anchorY = 39;
            }
            else
            {
                spriteOffsetX = 0;
                spriteOffsetY = 39;
                anchorY = 39;
            }
        }
        else if( slotGroup <= 2 && slotGroup != 0 )
        {
            spriteOffsetX = 0;
            spriteOffsetY = 39;
            anchorX = -52;
            anchorY = 39;
        }
        else
        {
            spriteOffsetX = 52;
            spriteOffsetY = 39;
            if( slotGroup == 0 )
            {
                anchorX = -52;
                anchorY = 39;
            }
            else
            {
                anchorX = 0;
                anchorY = 39;
            }
        }
        if( level == 6 )
        {
            anchorX = -8;
        }
        baseX = spriteOffsetX;
        baseY = spriteOffsetY;
        anchorBaseX = anchorX;
    }
    
    /**
     * -1 and -2 wrap over six entries. Select opens the start (level 3), help, scores, sound,
     * about or entry 5, and -22 returns to the title.
     */
    private void handleMainMenuKey(int keyCode)
    {
        switch( keyCode ) {
            case -22:
                setScreen( 0 );
                break;
            case -2:
                menuIndex = (menuIndex + 1) % 6;
                repaint();
                break;
            case -1:
                menuIndex = (menuIndex + 5) % 6;
                repaint();
                break;
            case -5:
            case -21:
                switch(menuIndex) {
                case 0:
                    cursorCol = 0;
                    cursorRow = 0;
                    if(menuIndex == 0) {
                        startLevel( 3 );
                    } else {
                        startLevel(3);
                    }
                    setScreen( 13 );
                    menuIndex = 0;
                    break;
                case 1:
                    setScreen( 10 );
                    menuIndex = 0;
                    break;
                case 2:
                    scoreMode = 0;
                    setScreen( 3 );
                    returnToGame = 0;
                    menuIndex = 0;
                    break;
                case 3:
                    setScreen( 6 );
                    menuIndex = 0;
                    break;
                case 4:
                    setScreen( 12 );
                    menuIndex = 0;
                    break;
                case 5:
                {
                    // Entry 5 builds a settings table, passes it with the midlet to VservManager
                    // and calls showAtEnd; the screen does not change here.
                    configHashTable = new Hashtable();
                    configHashTable.put("showAt", "both");
                    configHashTable.put("appId_end", "YOUR_APP_ID");
                    configHashTable.put("categoryId", "18");
                    configHashTable.put("viewMandatory_end", "true");
                    VservManager vservManager = new VservManager(this.midlet, configHashTable);
                    vservManager.showAtEnd();
                    break;
                }
            }
            break;
        }
    }
    
    /**
     * Writes musicOn, sfxOn and vibrationOn into records 2 to 4; errors are ignored.
     */
    private void saveSettings() {
        try {
            recordStore = RecordStore.openRecordStore( "record", false );
            writeInt( recordBuffer, musicOn, 0 );
            recordStore.setRecord( 2, recordBuffer, 0, recordBuffer.length );
            writeInt( recordBuffer, sfxOn, 0 );
            recordStore.setRecord( 3, recordBuffer, 0, recordBuffer.length );
            writeInt( recordBuffer, vibrationOn, 0 );
            recordStore.setRecord( 4, recordBuffer, 0, recordBuffer.length );
            recordStore.closeRecordStore();
        }
        catch(Exception e) {}
    }
    
    /**
     * -4 and -3 page forward and back, wrapping between 0 and lastPageIndex. -22 or -5 return to
     * pause or to the main menu and set menuIndex to 1.
     */
    private void handleHelpKey(int keyCode)
    {
        switch( keyCode ) {
            case -4:
                if( pageIndex < lastPageIndex ) {
                    pageIndex++;
                } else if( pageIndex == lastPageIndex ) {
                    pageIndex = 0;
                }
                break;
            case -3:
                if( pageIndex > 0 ) {
                    pageIndex--;
                } else if( pageIndex == 0 ) {
                    pageIndex = lastPageIndex;
                }
                break;
            case -22:
            case -5:
                if(returnToGame != 0) {
                    setScreen( 5 ); // Pause
                    menuIndex = 1;
                } else {
                    setScreen( 1 ); // Menu
                    menuIndex = 1;
                }
                break;
        }
    }
    
    protected final void keyRepeated( int keyCode )
    {
    }
    
    /**
     * Ends the held-key repeat in tickGame.
     */
    protected final void keyReleased( int keyCode )
    {
        keyHeld = false;
        
    }
    
    /**
     * Wraps strings[39] to the panel width less 12 px and computes the last help page. Example: 20
     * lines give lastPageIndex 2.
     */
    private void loadHelpText() {
        helpLines = wrapText(bodyFont, strings[39], panelWidth - 12);
        totalLines = helpLines.length;
        lastPageIndex = (totalLines - 1) / linesPerPage;
    }
    
    /**
     * Splits text into lines that fit the given width.
     * An '&' in the text forces a line break.
     */
    public static final String[] wrapText(
            // Font for text measurement
            Font font,
            // Text to be wrapped
            String text,
            // Maximum display width
            int width) {
        // The buffers hold at most 1000 lines, 5000 spaces and 500 ampersands, so input text must
        // stay within those counts.
        final int length = text.length();
        String[] wrappedLines = new String[1000];
        int lineCount = 0;
        int startIndex = 0;
        
        int spaceCount = 0;
        // ' ' positions, the last entry is the text length
        int[] spaceIndices = new int[5000];
        
        int ampersandCount = 0;
        // '&' positions, the last entry is the text length
        int[] ampersandIndices = new int[500];
        
        // Find all space positions
        for (int pos = 0; pos < length; pos = text.indexOf(' ', pos) + 1) {
            spaceIndices[spaceCount++] = text.indexOf(' ', pos);
            // If no more spaces found
            if (text.indexOf(' ', pos) < 0) {
                // Mark as end of text
                spaceIndices[spaceCount - 1] = length;
                break;
            }
        }
        
        // Find all ampersand positions
        for (int pos = 0; pos < length; pos = text.indexOf('&', pos) + 1) {
            ampersandIndices[ampersandCount++] = text.indexOf('&', pos);
            // If no more ampersands found
            if (text.indexOf('&', pos) < 0) {
                // Mark as end of text
                ampersandIndices[ampersandCount - 1] = length;
                break;
            }
        }
        
        // Process text line by line
        int currentSpaceIndex = 0;
        // Example: "A B&C" at a width that fits it all gives spaces at 1 and 5 and ampersands at 3
        // and 5. The loop skips past the fitting space, emits "A B" at the ampersand, then emits
        // "C" where both end markers meet at 5, and returns.
        int currentAmpIndex = 0;
        
        // Process until we find the end of the text
        while (true) {
            // Check if the next ampersand is before the next space
            if (ampersandIndices[currentAmpIndex] <= spaceIndices[currentSpaceIndex]) {
                // Add text up to ampersand as a line
                wrappedLines[lineCount++] = text.substring(startIndex, ampersandIndices[currentAmpIndex]);
                startIndex = ampersandIndices[currentAmpIndex] + 1;
                currentAmpIndex++;
                
                // If we've reached the end of text
                if (ampersandIndices[currentAmpIndex - 1] == spaceIndices[currentSpaceIndex]) {
                    // Create properly sized result array
                    String[] result = new String[lineCount];
                    System.arraycopy(wrappedLines, 0, result, 0, lineCount);
                    return result;
                }
                continue;
            }
            
            // Check if the text from startIndex up to the following space is too wide
            if (font.substringWidth(text, startIndex,
                    spaceIndices[currentSpaceIndex + 1] - startIndex) > width) {
                // If next ampersand comes before next space
                if (ampersandIndices[currentAmpIndex] <= spaceIndices[currentSpaceIndex + 1]) {
                    // And if text up to ampersand fits width-wise
                    if (font.substringWidth(text, startIndex,
                            ampersandIndices[currentAmpIndex] - startIndex)
                            <= width) {
                        // Move to next space (will handle this ampersand later)
                        currentSpaceIndex += 1;
                        continue;
                    }
                }
                
                // Wrap at the current space since text up to next space doesn't fit
                wrappedLines[lineCount++] = text.substring(startIndex, spaceIndices[currentSpaceIndex]);
                startIndex = spaceIndices[currentSpaceIndex] + 1;
                currentSpaceIndex++;
                continue;
            }
            
            // Just move to next space since text up to next space fits
            currentSpaceIndex += 1;
        }
    }
	
    /**
     * Copies strings[20] to strings[25] into menuLabels; it must run after loadStrings.
     */
    protected final void loadMenuLabels() {
        for (int i = 0; i < 6; i++) {
            menuLabels[i] = strings[20 + i];
        }
    }
    
    /**
     * Clears to black and selects the small font for the language screen.
     */
    private void fillBlack(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(tinyFont);
    }
    
    /**
     * Reads strings.length UTF entries in order from the resource. At the first failure the loop
     * stops, and later entries keep their previous values.
     */
    protected final void loadStrings(String fileName) {
        InputStream inputStream = getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(inputStream);
        try {
            for (int i = 0; i < GameScreen.strings.length; i++) {
                GameScreen.strings[i] = dis.readUTF();
            }
        }
        catch (Exception e) { }
        try {
            dis.close();
        }
        catch (Exception e) { }
    }
    
    /**
     * Number keys 1 to 5 pick the entry at that position in the shown list, not in langFiles.
     * Example: with only the English and Italian files present, key 2 loads /lang.it. Setting
     * screenState 7 directly releases run's wait loop.
     */
    protected final void chooseLanguage(int key) {
        // keys '1' to '5' pick a language
        if (key >= KEY_NUM1 && key <= KEY_NUM5) {
            if (this.availableLangs[key - KEY_NUM1] >= 0) {
                this.langIndex = this.availableLangs[key - KEY_NUM1];
                loadStrings(this.langFiles[this.langIndex]);
                loadMenuLabels();
                screenState = 7;
            }
        }
    }
    
    /**
     * A language counts as present when its resource opens and one byte can be read; a missing
     * file fails at the read and is skipped. With exactly one language found, it is loaded at once
     * and the language screen is skipped.
     */
    protected final void detectLanguages() {
        for (int i = 0; i < this.langFiles.length; i++) {
            try {
                InputStream r = getClass().getResourceAsStream(this.langFiles[i]);
                r.read();
                r.close();
            }
            catch (Exception e) {
                continue;
            }
            this.availableLangs[this.langCount] = i;
            this.langCount++;
        }
        if (this.langCount == 1) {
            this.langIndex = this.availableLangs[0];
            loadStrings(this.langFiles[this.availableLangs[0]]);
            loadMenuLabels();
            screenState = 7;
        }
    }
    
    /**
     * Draws the language list on black over a decorative arc shape, numbered to match
     * chooseLanguage. m is 15 on screens wider than 128 px, else 10, and entries start at the x
     * that centres the width of "2.Deutsch".
     */
    private void drawLanguageMenu(Graphics g) {
        String names[] = { "English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", };
        fillBlack(g);
        int m = screenWidth > 128 ? 15 : 10;
        int n = m + 5;
        int skirtHeight = m + 2;
        int skirtZone = screenWidth / 3 * 2;
        int Sx = screenWidth - skirtZone >> 1;
        int Sy = screenHeight + 19 - skirtZone - n >> 1;
        g.setColor(11100502);
        g.fillArc(Sx, Sy, skirtZone, skirtZone, 180, 180);
        g.fillRect(Sx - m, Sy + (skirtZone >> 1) - m, m << 1, m);
        g.fillRect(Sx - m + skirtZone, Sy + (skirtZone >> 1) - m, m << 1, m);
        g.fillArc(Sx + ((skirtZone >> 1) - skirtHeight >> 1) + m, Sy + (skirtZone >> 1) - n - m, skirtHeight, n, 360, 360);
        g.fillArc(Sx - m + skirtZone - ((skirtZone >> 1) - skirtHeight >> 1) - m, Sy + (skirtZone >> 1) - n - m, skirtHeight, n, 360, 360);
        g.setColor(0);
        g.fillArc(Sx + m, Sy + m, skirtZone - (m << 1), skirtZone - (m << 1), 180, 180);
        int dy = screenHeight + 19 - (bodyFont.getHeight() + 2) * this.langCount >> 1;
        g.setColor(0xffffff);
        g.setFont(bodyFont);
        for (int i = 0; i < this.langCount; i++) {
            g.drawString((i + 1) + "." + names[this.availableLangs[i]], screenWidth - bodyFont.stringWidth("2.Deutsch") >> 1, dy - 7 + i * (bodyFont.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
        }
    }
}
