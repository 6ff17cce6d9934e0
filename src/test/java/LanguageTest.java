import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** With a second language file beside lang.en, the start offers both; it boots a JVM of its own. */
public class LanguageTest extends GameHarness
{
    static File german;

    /** Hides the harness's boot, so the file is in place before the MIDlet starts. */
    @BeforeClass
    public static void boot() throws Exception
    {
        File english = new File(GameScreen.class.getResource("/lang.en").toURI());
        german = new File(new File(LanguageTest.class.getResource("LanguageTest.class").toURI()).getParentFile(), "lang.de");
        Files.copy(english.toPath(), german.toPath(), StandardCopyOption.REPLACE_EXISTING);
        GameHarness.boot();
    }

    @AfterClass
    public static void removeGerman()
    {
        german.delete();
    }

    @Test
    public void startOffersEachBundledLanguageAndLoadsTheChosenOne() throws Exception
    {
        assertEquals(16, state());
        assertEquals(2, screen.langCount);
        assertEquals("[1.English, 2.Deutsch]", shown().toString());
        press('2');
        assertEquals(1, screen.langIndex);
        assertEquals("Play", GameScreen.strings[20]);
        waitFor("the title", () -> state() == 0);
    }
}
