/*
 * Drives TestMidlet through MicroEmulator's headless host and checks its screens, soft keys and
 * exit. Before each test, start launches the MIDlet and keeps its DisplayAccess. press and command
 * feed it keys and soft-key choices, then wait through settle so the MIDlet has handled them
 * before the test looks. paint renders the current screen into a BufferedImage and records each
 * drawn string in order. assertPicture and the string checks read only what the latest paint left,
 * so paint must follow the inputs and come before those checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.ui.CommandUI;

/**
 * Each job of TestMidlet as MicroEmulator's headless host starts it, sends it keys and commands
 * and shows what it paints.
 */
public class TestMidletTest {

    // The flat colours of the placeholder images in src/main/resources
    private static final int SMALL_JPG = 0x0000FF;
    private static final int SMALL_PNG = 0x00FF00;
    private static final int LARGE_JPG = 0xFF0000;
    private static final int LARGE_PNG = 0xFF00FF;

    /**
     * Set by start, and replaced when a test calls start again after the MIDlet has ended.
     */
    private DisplayAccess display;

    /** What the last paint drew: its pixels and its strings. */
    private BufferedImage screen;
    /**
     * Cleared by each paint and filled in drawing order, so the tests read index 1 as the format
     * and size label and index 2 as the (t1,t2,z) line.
     */
    private final List<String> strings = new ArrayList<String>();

    @Before
    public void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "TestMidlet"});
        // The display is reached through the bridge's current MIDlet access, so this must run
        // after main has started the MIDlet.
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Lets the startup events finish before any test sends input or paints.
        settle();
    }

    @Test
    public void startShowsSmallJpgAtSourceSize() {
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof TestMidlet);
        paint();
        assertEquals("[SCALE TEST, JPG - 1x, (t1=0,t2=0,z=100)]", strings.toString());
        assertPicture(SMALL_JPG, 100);
        assertEquals("[Iesire, Ajutor]", commands());
    }

    @Test
    public void key1Enlarges() {
        press(Canvas.KEY_NUM1);
        paint();
        // t1 and t2 are not fixed numbers, so the pattern pins only z: one press takes it from 100
        // to 110.
        assertTrue(strings.get(2), strings.get(2).matches("\\(t1=\\d+,t2=\\d+,z=110\\)"));
        assertPicture(SMALL_JPG, 110);
    }

    @Test
    public void key3Shrinks() {
        press(Canvas.KEY_NUM3);
        paint();
        assertTrue(strings.get(2), strings.get(2).matches("\\(t1=\\d+,t2=\\d+,z=90\\)"));
        assertPicture(SMALL_JPG, 90);
    }

    @Test
    public void starTogglesSize() {
        press(Canvas.KEY_STAR);
        paint();
        assertEquals("JPG - 2x", strings.get(1));
        assertPicture(LARGE_JPG, 100);
    }

    @Test
    public void poundTogglesFormat() {
        press(Canvas.KEY_POUND);
        paint();
        assertEquals("PNG - 1x", strings.get(1));
        assertPicture(SMALL_PNG, 100);
    }

    @Test
    public void ajutorOpensHelpForm() {
        command("Ajutor");
        Form form = (Form) display.getCurrent();
        assertEquals("Ajutor", form.getTitle());
        assertTrue(((StringItem) form.get(0)).getText().startsWith("1-marire,\n3-micsorare"));
        assertEquals("[Iesire, Inapoi]", commands());
    }

    @Test
    public void inapoiReturnsToTheSameCanvasAsItWas() {
        Displayable canvas = display.getCurrent();
        press(Canvas.KEY_NUM1);
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_POUND);
        command("Ajutor");
        command("Inapoi");
        assertSame(canvas, display.getCurrent());
        paint();
        assertEquals("PNG - 2x", strings.get(1));
        // Only the end of the line is checked, so t1 and t2 may differ from their values before
        // the help form.
        assertTrue(strings.get(2).endsWith(",z=110)"));
        assertPicture(LARGE_PNG, 110);
    }

    @Test
    public void iesireEndsTheMidletFromCanvasAndHelpForm() {
        command("Iesire");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof TestMidlet);

        // The first MIDlet has ended, so a fresh one is started to test Iesire from the help form.
        start();
        command("Ajutor");
        command("Iesire");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof TestMidlet);
    }

    @Test
    public void zStopsAt200And10() {
        // At 10 per press from 100, ten presses reach 200, so the eleventh checks that z stops
        // there rather than reaching 210.
        for (int i = 0; i < 11; i++) {
            press(Canvas.KEY_NUM1);
        }
        paint();
        assertTrue(strings.get(2), strings.get(2).endsWith(",z=200)"));
        // From 200, nineteen presses reach 10, so the twentieth checks that z stops there rather
        // than reaching 0.
        for (int i = 0; i < 20; i++) {
            press(Canvas.KEY_NUM3);
        }
        paint();
        assertTrue(strings.get(2), strings.get(2).endsWith(",z=10)"));
        assertPicture(SMALL_JPG, 10);
    }

    @Test
    public void starAndPoundTwiceComeBackToTheSmallJpg() {
        press(Canvas.KEY_STAR);
        press(Canvas.KEY_STAR);
        paint();
        assertEquals("JPG - 1x", strings.get(1));
        assertPicture(SMALL_JPG, 100);
        press(Canvas.KEY_POUND);
        press(Canvas.KEY_POUND);
        paint();
        assertEquals("JPG - 1x", strings.get(1));
        assertPicture(SMALL_JPG, 100);
    }

    @Test
    public void otherKeysChangeNothing() {
        press(Canvas.KEY_NUM2);
        press(Canvas.KEY_NUM0);
        paint();
        assertEquals("[SCALE TEST, JPG - 1x, (t1=0,t2=0,z=100)]", strings.toString());
        assertPicture(SMALL_JPG, 100);
    }

    /** Sends a key as the host does, and waits until the MIDlet has handled it. */
    private void press(int keyCode) {
        display.keyPressed(keyCode);
        settle();
    }

    /** Waits until the host has handled the events sent so far. */
    private void settle() {
        final CountDownLatch handled = new CountDownLatch(1);
        // callSerially queues this runnable behind the events already sent, so it runs only after
        // they are handled.
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                handled.countDown();
            }
        });
        try {
            // A display that never runs the queue fails the test after ten seconds instead of
            // hanging it.
            assertTrue(handled.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            // Turns the interrupt into a test failure, so the helpers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Chooses a soft key of the current screen by its label, as the host does. */
    private void command(String label) {
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) {
                display.commandAction(((CommandUI) ui).getCommand(), display.getCurrent());
                // Once Iesire has ended the MIDlet, its display handles no more events.
                if (MIDletBridge.getCurrentMIDlet() instanceof TestMidlet) {
                    settle();
                }
                return;
            }
        }
        // Lists the labels that are present, so a failing test shows what the screen offered.
        throw new AssertionError("no command " + label + " in " + commands());
    }

    /**
     * Gives the labels of the current screen's soft keys in the order the UI holds them, as in
     * "[Iesire, Ajutor]".
     */
    private String commands() {
        List<String> labels = new ArrayList<String>();
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels.toString();
    }

    /** Paints the current screen as the host does, into pixels, and records its strings. */
    private void paint() {
        Displayable current = display.getCurrent();
        // Sized to the displayable, so pixel coordinates in assertPicture match the MIDlet's own.
        screen = new BufferedImage(current.getWidth(), current.getHeight(), BufferedImage.TYPE_INT_RGB);
        strings.clear();
        Graphics2D pixels = screen.createGraphics();
        // Covers the whole image, so the MIDlet's paint is not clipped to a smaller area.
        pixels.setClip(0, 0, screen.getWidth(), screen.getHeight());
        // The subclass records each string before drawing it as normal, so text and pixels come
        // from the same paint.
        display.paint(new J2SEDisplayGraphics(pixels, null) {
            public void drawString(String str, int x, int y, int anchor) {
                strings.add(str);
                super.drawString(str, x, y, anchor);
            }
        });
    }

    /** The picture stands at the left edge in the given colour, size by size pixels. */
    private void assertPicture(int colour, int size) {
        int top = 0;
        // Walks down the left edge until the first pixel of the picture's colour.
        while (top < screen.getHeight() && !near(colour, screen.getRGB(0, top))) {
            top++;
        }
        int height = 0;
        // Counts rows of that colour below the top; for z=110 this should reach 110.
        while (top + height < screen.getHeight() && near(colour, screen.getRGB(0, top + height))) {
            height++;
        }
        int width = 0;
        // Measures the width along the picture's top row, from the left edge.
        while (width < screen.getWidth() && near(colour, screen.getRGB(width, top))) {
            width++;
        }
        // Compared as one string such as "110x110", so a failure shows both sides at once.
        assertEquals(size + "x" + size, width + "x" + height);
    }

    /** JPEG shifts a flat colour a little. */
    private static boolean near(int expected, int actual) {
        // Checks the blue, green and red bytes at shifts 0, 8 and 16 and ignores the top byte. For
        // example, expected 0x0000FF and actual 0x1010E0 differ by 16, 16 and 31, all within 48,
        // so they count as near.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > 48) {
                return false;
            }
        }
        return true;
    }
}
