import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the MIDlet in a headless MicroEmulator, as the window does, and drives the GameScreen it
 * shows. Each test class runs in a JVM of its own (see the pom), so each boots a fresh game.
 */
public abstract class GameHarness
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    static MIDlet midlet;
    static GameScreen screen;

    interface Condition
    {
        boolean holds() throws Exception;
    }

    @BeforeClass
    public static void boot() throws Exception
    {
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet" });
        waitFor("the MIDlet's screen", () -> {
            midlet = MIDletBridge.getCurrentMIDlet();
            return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameScreen;
        });
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
    }

    /** Polls the condition; the game loop ticks about every 250 ms. */
    static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void press(int key)
    {
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    static Object get(String field) throws Exception
    {
        Field f = GameScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(screen);
    }

    static void set(String field, Object value) throws Exception
    {
        Field f = GameScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(screen, value);
    }

    static Object call(String method, Object... args) throws Exception
    {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static int state() throws Exception
    {
        return (Integer) get("screenState");
    }

    /** Back to the title once the start has passed the logo, as the pause menu's last entry does. */
    static void toTitle() throws Exception
    {
        waitFor("the end of the logo", () -> state() != 7);
        set("returnToGame", 0);
        call("setScreen", 0);
    }

    /** Starts the level as the menus start level 3 and confirms its briefing into the map view. */
    static void startMap(int level) throws Exception
    {
        toTitle();
        call("startLevel", level);
        call("setScreen", 13);
        for (int i = 0; i < 3 && screen.playState != 0; i++) {
            press(FIRE);
        }
    }

    /** Pauses play and waits out an aiming step in progress, so play stands still. */
    static void pause() throws Exception
    {
        press(SOFT_RIGHT);
        waitFor("the pause screen", () -> state() == 5 && !(Boolean) get("inTick"));
    }

    /** The texts one paint of the screen draws; a missing image fails as on a phone. */
    static List<String> shown()
    {
        final List<String> texts = new ArrayList<String>();
        screen.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) { texts.add(s); }
            public void drawImage(Image image, int x, int y, int anchor) { image.getWidth(); }
            public void setClip(int x, int y, int w, int h) { }
            public void setColor(int rgb) { }
            public void setColor(int r, int g, int b) { }
            public void setFont(Font font) { }
            public void fillRect(int x, int y, int w, int h) { }
            public void drawRect(int x, int y, int w, int h) { }
            public void drawLine(int x1, int y1, int x2, int y2) { }
            public void fillArc(int x, int y, int w, int h, int start, int arc) { }
        });
        return texts;
    }

    /** A settings record as the game writes it: a big-endian int in its first 4 bytes. */
    static int storedSetting(int record) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("record", false);
        byte[] bytes = store.getRecord(record);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(bytes)).readInt();
    }
}
