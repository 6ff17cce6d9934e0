/*
 * Plays each job the game offers through key presses on the one booted MIDlet, then checks the
 * result through screen fields or the texts one paint draws. All tests share that screen and its
 * record store. NAME_ASCENDING runs them in the order of their numbers, which job01 needs, since
 * only the first test still finds the logo showing. Every later test first returns to the title
 * through toTitle, startMap or openMenuEntry. Where a test writes fields that the game loop also
 * changes, it pauses first and resumes with SOFT_RIGHT.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job the game offers, played through keys on the booted MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends GameHarness
{
    /**
     * The game's loaded string table, so assertions compare against whatever the language file
     * holds; only S[20] is checked against a literal.
     */
    static final String[] S = GameScreen.strings;

    @Test
    public void job01StartPassesTheStartAdAndTheLogoToTheTitle() throws Exception
    {
        assertTrue(Midlet.isStartInstanceRunning);
        // Checked before any wait: state 7, the logo, can only still stand because this test runs
        // first in its JVM.
        assertEquals(7, state());
        assertEquals("Play", S[20]);
        assertNotNull(S[53]);
        waitFor("the title", () -> state() == 0);
        // shown keeps every drawString in paint order, so the list pins both which texts the title
        // draws and how often.
        assertEquals(Arrays.asList(S[0], S[0], S[2], S[2]), shown());
    }

    @Test
    public void job02TitleOpensTheMenuOrStartsAGame() throws Exception
    {
        // SOFT_LEFT leaves the title, so the title is restored before FIRE is tried.
        toTitle();
        press(SOFT_LEFT);
        assertEquals(1, state());
        toTitle();
        press(FIRE);
        // FIRE on the title skips the menu and starts level 3 on the play screen 13.
        assertEquals(13, state());
        assertEquals(3, screen.level);
    }

    @Test
    public void job03MainMenuWrapsOpensEachScreenAndGoesBack() throws Exception
    {
        toTitle();
        press(SOFT_LEFT);
        // UP from entry 0 wraps to 5 and DOWN wraps back, so the menu has six entries; entry 5
        // ends the MIDlet and is left to ExitTest.
        press(UP);
        assertEquals(5, screen.menuIndex);
        press(DOWN);
        assertEquals(0, screen.menuIndex);
        // Screens opened by entries 0 to 4, in order; openMenuEntry restarts from the title each
        // time, so its DOWN count always starts at entry 0.
        int[] screens = { 13, 10, 3, 6, 12 };
        for (int entry = 0; entry < screens.length; entry++) {
            openMenuEntry(entry);
            assertEquals(screens[entry], state());
        }
        toTitle();
        press(SOFT_LEFT);
        // SOFT_RIGHT in the main menu goes back to the title.
        press(SOFT_RIGHT);
        assertEquals(0, state());
    }

    @Test
    public void job04BriefingPagesLeadToTheMap() throws Exception
    {
        toTitle();
        press(FIRE);
        // A fresh level opens on the briefing: playState 2 with page 12, whose text S[18] is
        // drawn.
        assertEquals(2, screen.playState);
        assertEquals(12, screen.animPos);
        assertTrue(shown().contains(S[18]));
        press(FIRE);
        assertEquals(7, screen.subState);
        assertEquals(13, screen.animPos);
        // The char widens to 53, the MIDP key code of the 5 key, which confirms the briefing into
        // the map view.
        press('5');
        assertEquals(0, screen.playState);
    }

    @Test
    public void job05MapMovesTheCursorShowsTargetsAndSwitchesViews() throws Exception
    {
        startMap(3);
        press(LEFT);
        assertEquals(0, screen.cursorCol);
        // Five RIGHT and UP pairs end at column 3 and row rows-1, so the cursor stops at the
        // grid's edges instead of wrapping.
        for (int i = 0; i < 5; i++) {
            press(RIGHT);
            press(UP);
        }
        assertEquals(3, screen.cursorCol);
        assertEquals(screen.rows - 1, screen.cursorRow);
        waitFor("a target", () -> screen.activeTargets > 0);
        List<Integer> filled = filledSlots();
        // Every active target holds exactly one slot, so the count of filled slots must match.
        assertEquals(screen.activeTargets, filled.size());
        press('7');
        assertEquals(0, screen.playState);
        // 9 reopens the briefing page from the map and FIRE returns to it.
        press('9');
        assertEquals(2, screen.playState);
        assertEquals(12, screen.animPos);
        press(FIRE);
        assertEquals(0, screen.playState);
        int slot = aimAtFirstTarget();
        assertEquals(1, screen.playState);
        assertEquals(slot, screen.selectedSlot);
        // The scope takes the cursor's slot and reads the item type through slotToType from what
        // that slot holds.
        assertEquals(GameScreen.slotToType[GameScreen.slotContents[slot]], screen.itemType);

        startMap(5);
        waitFor("the route", () -> screen.activeTargets > 0);
        press('7');
        assertEquals(6, screen.subState);
        assertEquals(6, GameScreen.slotContents[GameScreen.spawnSequence[1]]);
        // Once all ten targets have taken their slots, a new play starts from the level's own slots.
        pause();
        // Play is paused, so spawnTargets is driven by hand; zeroing delayTicks before each call
        // lets it spawn without waiting out the delay.
        while (screen.spawnIndex < 9) {
            screen.delayTicks = 0;
            call("spawnTargets");
        }
        call("startLevel", 5);
        assertArrayEquals(GameScreen.levelSequences[5], GameScreen.spawnSequence);
    }

    @Test
    public void job06ScopeMovesFiresWhenChargedAndHits() throws Exception
    {
        startMap(3);
        waitFor("a target", () -> screen.activeTargets > 0);
        int slot = aimAtFirstTarget();
        // One RIGHT moves the scope by shifting the picture left by at least 4 px.
        int x = screen.shiftX;
        press(RIGHT);
        assertTrue(screen.shiftX <= x - 4);
        // With charge 2, below the full 4, FIRE must not queue a shot.
        screen.charge = 2;
        press(FIRE);
        assertEquals(0, screen.firePending);
        waitFor("a full charge", () -> screen.charge == 4);
        screen.shiftY = 60; // the scope above the window: a sure miss
        press(FIRE);
        // A shot, hit or miss, empties the charge back to 0.
        waitFor("the shot", () -> screen.charge == 0);

        // The target alone, in its start position, with the scope on the middle of its first box.
        pause();
        // attachDir -1 leaves no hostage, and phase 0 with computePositions puts the target at its
        // start offset.
        screen.attachDir = -1;
        screen.phase = 0;
        call("computePositions");
        // frameRects holds 32 ints per item type and 16 per animFrame, counted from 1; the first
        // four are the first box's left, top, right and bottom.
        int base = screen.itemType * 32 + (screen.animFrame - 1) * 16;
        // Shifting by minus the sprite offset minus the box's middle brings that middle to the
        // screen centre; a box from 0 to 12 across gives middle 6.
        screen.shiftX = -screen.spriteOffsetX - (GameScreen.frameRects[base] + GameScreen.frameRects[base + 2]) / 2;
        screen.shiftY = -screen.spriteOffsetY - (GameScreen.frameRects[base + 1] + GameScreen.frameRects[base + 3]) / 2;
        int score = screen.score;
        screen.firePending = 1;
        press(SOFT_RIGHT);
        waitFor("the target's slot to clear", () -> GameScreen.slotContents[slot] == -1);
        // The first box is worth 100, as GameRulesTest shows, so the score must rise by at least
        // that.
        assertTrue(screen.score >= score + 100);

        startMap(3);
        waitFor("a target", () -> screen.activeTargets > 0);
        aimAtFirstTarget();
        pause();
        // Aims 13 px right of and 13 px above the hostage's anchor, so the shot lands on the
        // hostage and brings its banner, S[16].
        screen.shiftX = -(screen.anchorX + 2 + 11);
        screen.shiftY = -(screen.anchorY - 13);
        screen.firePending = 1;
        press(SOFT_RIGHT);
        waitFor("the hostage banner", () -> screen.playState == 2 && screen.subState == 2);
        assertTrue(shown().contains(S[16]));
    }

    @Test
    public void job07RoundsAreWonLostOrTimedOut() throws Exception
    {
        startMap(3);
        pause();
        // While paused, forces the won-round banner; resuming shows S[13] and FIRE moves on to
        // level 4.
        screen.stateTicks = 20;
        screen.subState = 0;
        call("setPlayState", 2);
        // Read before FIRE, which adds bonusValue to the score.
        int expected = screen.score + screen.bonusValue;
        press(SOFT_RIGHT);
        assertTrue(shown().contains(S[13]));
        press(FIRE);
        assertEquals(4, screen.level);
        assertEquals(expected, screen.score);

        startMap(3);
        attack();
        // A single attack only counts a strike, and FIRE returns to the map.
        assertEquals(1, screen.timesStruck);
        press(FIRE);
        assertEquals(0, screen.playState);
        // The fifth attack, or any attack after two hostages, ends the run.
        int[][] counts = { { 4, 0 }, { 0, 2 } };
        for (int[] c : counts) {
            startMap(3);
            screen.timesStruck = c[0];
            screen.hostageHits = c[1];
            attack();
            press(FIRE);
            assertEquals(4, screen.subState);
            assertTrue(shown().contains(S[17]));
            press(FIRE);
            assertEquals(3, state());
            assertTrue(shown().contains(S[6]));
        }

        startMap(5);
        // Emptying the time alone must bring banner 8, S[15], and then the failure page through
        // ticks, with no key.
        screen.timeLeft = 0;
        waitFor("the time-out banner", () -> screen.playState == 2 && screen.subState == 8);
        assertTrue(shown().contains(S[15]));
        waitFor("the failure page", () -> screen.subState == 4);
    }

    @Test
    public void job08EndingShowsAndStoresTheScore() throws Exception
    {
        // Level 6 is where winning leads to the credits, screen 11, instead of the next level.
        startMap(6);
        screen.score = 4321;
        pause();
        screen.subState = 0;
        call("setPlayState", 2);
        press(SOFT_RIGHT);
        press(FIRE);
        assertEquals(11, state());
        // Read after FIRE, once the round's bonus has been added.
        int score = screen.score;
        waitFor("the credits to scroll", () -> screen.animPos > 1);
        // Jumps the scroll to its end once it has started moving, instead of waiting for it.
        screen.animPos = screen.scrollEnd;
        waitFor("the score screen", () -> state() == 3);
        assertEquals(1, get("scoreMode"));
        assertTrue(shown().containsAll(Arrays.asList(S[6], "" + score)));
        // Clearing the table and reloading proves the score was written to the record store, not
        // only kept in memory.
        Arrays.fill(screen.highScores, 0);
        call("loadRecords");
        assertEquals(score, screen.highScores[0]);
    }

    @Test
    public void job09PauseResumesAndReturnsFromItsScreens() throws Exception
    {
        startMap(3);
        pause();
        // The pause menu's entry 0 resumes play on screen 13.
        press(SOFT_LEFT);
        assertEquals(13, state());
        int[] screens = { 10, 3, 6, 12 };
        for (int entry = 1; entry <= screens.length; entry++) {
            pause();
            // The pause menu keeps its selection between openings, so DOWN is pressed only until
            // it reaches the wanted entry.
            while ((Integer) get("selectedIndex") != entry) {
                press(DOWN);
            }
            press(SOFT_LEFT);
            assertEquals(screens[entry - 1], state());
            // SOFT_RIGHT leaves each screen back to the pause menu, and a second SOFT_RIGHT
            // resumes play.
            press(SOFT_RIGHT);
            assertEquals(5, state());
            press(SOFT_RIGHT);
        }
        assertEquals(13, state());
    }

    @Test
    public void job10HelpPagesTurnAndWrap() throws Exception
    {
        openMenuEntry(1);
        assertEquals(10, state());
        assertTrue(GameScreen.lastPageIndex >= 1);
        // LEFT on page 0 wraps to the last page and RIGHT from the last wraps to page 0.
        press(LEFT);
        assertEquals(GameScreen.lastPageIndex, GameScreen.pageIndex);
        press(RIGHT);
        assertEquals(0, GameScreen.pageIndex);
        press(RIGHT);
        assertEquals(1, GameScreen.pageIndex);
        // The page marker counts from 1, so page index 1 shows "< 2 >".
        assertTrue(shown().contains("< 2 >"));
    }

    @Test
    public void job11HighScoresShowTheStoredTableHighestFirst() throws Exception
    {
        toTitle();
        int[] table = { 600, 500, 400, 300, 200, 100 };
        System.arraycopy(table, 0, screen.highScores, 0, 6);
        // Saved, cleared and reloaded, so the screen can only show what was read back from the
        // store.
        call("saveScores");
        Arrays.fill(screen.highScores, 0);
        call("loadRecords");
        openMenuEntry(2);
        List<String> rows = new ArrayList<String>();
        for (String s : shown()) {
            // Score rows are the texts drawn with two leading spaces; other texts on the screen
            // are skipped.
            if (s.startsWith("  ")) {
                rows.add(s.trim());
            }
        }
        assertEquals(Arrays.asList("600", "500", "400", "300", "200", "100"), rows);
    }

    @Test
    public void job12SoundFlipsMusicAndSavesIt() throws Exception
    {
        openMenuEntry(3);
        assertTrue(shown().contains(S[26]));
        // Each SOFT_LEFT flips the music setting and writes record 2 at once, 1 for on and 0 for
        // off.
        press(SOFT_LEFT);
        assertTrue(shown().contains(S[27]));
        assertEquals(1, storedSetting(2));
        press(SOFT_LEFT);
        assertEquals(0, storedSetting(2));
    }

    @Test
    public void job13AboutOpensAndGoesBack() throws Exception
    {
        openMenuEntry(4);
        assertTrue(shown().contains(S[8]));
        // About goes back to the main menu, state 1, not to the title.
        press(SOFT_RIGHT);
        assertEquals(1, state());
    }

    static List<Integer> filledSlots()
    {
        List<Integer> slots = new ArrayList<Integer>();
        for (int i = 0; i < screen.slotCount; i++) {
            // A negative content marks an empty slot; slots come out in index order.
            if (GameScreen.slotContents[i] >= 0) {
                slots.add(i);
            }
        }
        return slots;
    }

    /** Moves the map cursor from the corner to the first filled slot and switches to the scope. */
    static int aimAtFirstTarget() throws Exception
    {
        int slot = filledSlots().get(0);
        // LEFT and DOWN in pairs bring the cursor to column 0, row 0 whichever edge it reaches
        // first.
        while (screen.cursorCol > 0 || screen.cursorRow > 0) {
            press(LEFT);
            press(DOWN);
        }
        for (int i = 0; i < slot % 4; i++) {
            press(RIGHT);
        }
        // UP raises cursorRow, and slot rows count from the other end: slot 5 with rows 3 needs 1
        // RIGHT and 3 - 1 - 1 = 1 UP.
        for (int i = 0; i < screen.rows - 1 - slot / 4; i++) {
            press(UP);
        }
        // The 0 key that opens the scope is ignored while keyCooldown runs, so the press waits for
        // it to reach 0.
        waitFor("the view switch to be allowed", () -> (Integer) get("keyCooldown") == 0);
        press('0');
        return slot;
    }

    /** Lets the cooldown run out on the map, so a target finishes its attack: banner, then summary. */
    static void attack() throws Exception
    {
        waitFor("a target", () -> screen.activeTargets > 0);
        // An empty cooldown lets the target attack on the next ticks: banner 3 with S[14], then
        // summary 9 with S[32].
        screen.cooldown = 0;
        waitFor("the attack banner", () -> screen.playState == 2 && screen.subState == 3);
        assertTrue(shown().contains(S[14]));
        waitFor("the summary", () -> screen.subState == 9);
        assertTrue(shown().contains(S[32]));
    }

    static void openMenuEntry(int entry) throws Exception
    {
        toTitle();
        press(SOFT_LEFT);
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(SOFT_LEFT);
    }
}
