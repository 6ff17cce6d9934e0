import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest extends GameHarness
{
    @Test
    public void exitEndsTheMidletThroughTheEndAd() throws Exception
    {
        toTitle();
        press(SOFT_LEFT);
        press(UP);
        press(SOFT_LEFT);
        waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(midlet) == null);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
