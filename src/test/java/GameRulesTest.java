/*
 * Checks the rules that the play jobs rest on by calling GameScreen's methods directly, after the
 * @Before has returned the screen to the title. The checkHit tests place the item so that the
 * screen centre falls at a chosen offset from its origin, then read the return value and the
 * score. The record tests write through the save methods and read back either through loadRecords
 * or straight from the RecordStore.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, called on the booted screen while it stands on the title. */
public class GameRulesTest extends GameHarness
{
    @Before
    public void title() throws Exception
    {
        toTitle();
    }

    /** Puts the item's origin so that the screen centre lies at (x, y) from it, and shoots. */
    static int shootAt(int itemType, int phase, int x, int y)
    {
        // animFrame 2 fixes the frame whose boxes are tested.
        screen.itemType = itemType;
        screen.animFrame = 2;
        screen.phase = phase;
        screen.centerX = screen.screenWidth / 2 + screen.shiftX;
        screen.centerY = screen.gameHeight / 2 + screen.shiftY;
        // Solving screenWidth / 2 - centerX - spriteOffsetX = x puts the screen centre x px from
        // the item's origin; the same holds for y.
        screen.spriteOffsetX = screen.screenWidth / 2 - screen.centerX - x;
        screen.spriteOffsetY = screen.gameHeight / 2 - screen.centerY - y;
        // 0 is a miss, 1 a target hit and 2 a hostage hit.
        return screen.checkHit();
    }

    static void clearShot()
    {
        // Resets everything that changes checkHit or the score between cases: slotGroup 0, no
        // shift, no hostage, score 0.
        screen.slotGroup = 0;
        screen.shiftX = 0;
        screen.shiftY = 0;
        screen.attachDir = -1;
        screen.score = 0;
    }

    @Test
    public void checkHitScoresEachBoxFrom100DownTo40() throws Exception
    {
        // Each triple is x, y and the points expected; (40, -10) lies outside every box, so
        // checkHit returns 0 and scores nothing.
        int[][] points = { { 6, -10, 100 }, { 18, -30, 80 }, { 17, -10, 60 }, { 25, -10, 40 }, { 40, -10, 0 } };
        for (int[] p : points) {
            clearShot();
            assertEquals(p[2] > 0 ? 1 : 0, shootAt(0, 0, p[0], p[1]));
            assertEquals(p[2], screen.score);
        }
    }

    @Test
    public void checkHitHostageWinsOverTheTarget() throws Exception
    {
        clearShot();
        // The hostage anchored at (-8, 0) covers the point that alone scores 100, and checkHit
        // returns 2 with no points.
        screen.attachDir = 0;
        screen.anchorX = -8;
        screen.anchorY = 0;
        assertEquals(2, shootAt(0, 0, 6, -10));
        assertEquals(0, screen.score);
    }

    @Test
    public void checkHitNeedsTheOpeningHalfThatSlotGroupLeaves() throws Exception
    {
        // Groups 1 and 2 block the right half where the shot lands, while 0, 3 and 4 leave it
        // open.
        int[] results = { 1, 0, 0, 1, 1 };
        for (int group = 0; group < 5; group++) {
            clearShot();
            screen.slotGroup = group;
            screen.shiftX = -20; // the screen centre in the right half of the opening
            assertEquals(results[group], shootAt(0, 0, 6, -10));
        }
    }

    @Test
    public void checkHitMirrorsPhasesTwoAndThree() throws Exception
    {
        clearShot();
        // Phase 2 mirrors x, so -6 hits the box that sits at +6 in phase 0.
        assertEquals(1, shootAt(0, 2, -6, -10));
        assertEquals(0, shootAt(0, 0, -6, -10));
        // itemType 5 keeps its boxes and moves them 36 px left.
        assertEquals(1, shootAt(5, 3, -6, -40));
        assertEquals(0, shootAt(5, 0, -6, -40));
    }

    @Test
    public void insertScoreKeepsOrderAndEntersAScoreOnce() throws Exception
    {
        int[] table = { 500, 300, 100, 0, 0, 0 };
        System.arraycopy(table, 0, screen.highScores, 0, 6);
        screen.score = 200;
        // 200 goes between 300 and 100 and pushes the last 0 out.
        call("insertScore");
        assertArrayEquals(new int[] { 500, 300, 200, 100, 0, 0 }, screen.highScores);
        screen.score = 300;
        // A score already in the table is not entered a second time.
        call("insertScore");
        assertArrayEquals(new int[] { 500, 300, 200, 100, 0, 0 }, screen.highScores);
    }

    @Test
    public void savedScoresAndSettingsReadBackTheSame() throws Exception
    {
        // Values above 65535 and 255 show that all four bytes of each int survive the round trip.
        int[] table = { 123456789, 70000, 65535, 256, 255, 1 };
        System.arraycopy(table, 0, screen.highScores, 0, 6);
        call("saveScores");
        set("musicOn", 1);
        call("saveSettings");
        set("trainingDone", 1);
        call("saveProgress");
        Arrays.fill(screen.highScores, 0);
        set("musicOn", 0);
        set("trainingDone", 0);
        call("loadRecords");
        assertArrayEquals(table, screen.highScores);
        assertEquals(1, get("musicOn"));
        assertEquals(1, get("trainingDone"));
    }

    @Test
    public void wrapTextBreaksAtAmpersandsAndAtTheWidth() throws Exception
    {
        Font font = Font.getDefaultFont();
        assertArrayEquals(new String[] { "ab cd", "ef" }, GameScreen.wrapText(font, "ab cd&ef", 1000));
        assertArrayEquals(new String[] { "aa bb", "cc" },
            GameScreen.wrapText(font, "aa bb cc", font.stringWidth("aa bb")));
        // An empty text still yields one empty line.
        assertArrayEquals(new String[] { "" }, GameScreen.wrapText(font, "", 1000));
    }

    @Test
    public void loadRecordsWritesTheDefaultsToAFreshStore() throws Exception
    {
        // Deleting the store makes loadRecords write its defaults: 10 records, settings 0, 0, 2
        // and 1, and musicOn back to 0.
        RecordStore.deleteRecordStore("record");
        set("musicOn", 1);
        call("loadRecords");
        assertEquals(0, get("musicOn"));
        RecordStore store = RecordStore.openRecordStore("record", false);
        assertEquals(10, store.getNumRecords());
        store.closeRecordStore();
        int[] settings = { 0, 0, 2, 1 };
        for (int record = 1; record <= 4; record++) {
            assertEquals(settings[record - 1], storedSetting(record));
        }
    }
}
