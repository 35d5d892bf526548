/*
 * Launches Ciron9 through MicroEmulator's headless host, then checks the AnimationCanvas it shows
 * by reading its private fields through reflection and painting it into an off-screen image.
 * Animation is judged by the colour at the canvas centre, sampled before and after a sleep, and
 * music by the Player's state and media time. Each test calls start, which stores the MIDlet in
 * the shared field that the After hook and host() read. The last test builds its own suite jar so
 * the app runs without one frame and without the music.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.jar.*;

import javax.microedition.lcdui.*;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiSystem;

import org.junit.After;
import org.junit.Test;
import org.microemu.*;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the real Ciron9 in MicroEmulator's headless host, as the phone would.
 */
public class Ciron9Test {
    /**
     * Null until start runs; destroy and host both look the MIDlet up through it.
     */
    private MIDlet midlet;

    /** Starts the MIDlet in the host and returns the screen it shows. */
    private Object start(String... args) throws Exception {
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        Display display = Display.getDisplay(midlet);
        // Polls at most 100 times at 20 ms, so it waits about two seconds and may still return
        // null.
        for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
            Thread.sleep(20); // the host shows a screen through its event thread
        }
        return display.getCurrent();
    }

    private AnimationCanvas startCiron9() throws Exception {
        return (AnimationCanvas) start("--appclassloader", "system", "Ciron9");
    }

    @After
    public void destroy() throws Exception {
        // The context is null once the MIDlet has left the host, as after the exit command, so no
        // second destroy is sent.
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            context.getMIDletAccess().destroyApp(true);
        }
    }

    private MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so pixels compare as 0xRRGGBB values such as 0x0000FF.
        return rgb[0] & 0xFFFFFF;
    }

    private static Image paint(AnimationCanvas canvas) {
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        return screen;
    }

    /** The colour of the frame the canvas shows now, read from a paint. */
    private static int shownFrame(AnimationCanvas canvas) {
        // Only the centre pixel is sampled, so two frames count as different only if they differ
        // there.
        return pixel(paint(canvas), canvas.getWidth() / 2, canvas.getHeight() / 2);
    }

    private static void assertAnimates(AnimationCanvas canvas) throws Exception {
        int before = shownFrame(canvas);
        Thread.sleep(350);
        assertNotEquals("the shown frame advances", before, shownFrame(canvas));
    }

    private static void assertStill(AnimationCanvas canvas) throws Exception {
        Thread.sleep(150); // the animation thread ends after its current sleep
        int before = shownFrame(canvas);
        Thread.sleep(350);
        assertEquals("the shown frame stays", before, shownFrame(canvas));
    }

    private static void assertPlays(Player player) throws Exception {
        assertEquals(Player.STARTED, player.getState());
        long before = player.getMediaTime();
        Thread.sleep(300);
        // A started player whose media time does not grow over 300 ms fails here.
        assertTrue("the MIDI is sequenced", player.getMediaTime() > before);
    }

    @Test
    public void startShowsCanvasWithLoadedFramesAndTitle() throws Exception {
        AnimationCanvas canvas = startCiron9();
        Image[] frames = (Image[]) field(canvas, "frames");
        // %02d pads the index, so i = 0 loads /CirnoFunky01.png and i = 17 loads
        // /CirnoFunky18.png.
        assertEquals(18, frames.length);
        for (int i = 0; i < 18; i++) {
            Image file = Image.createImage(String.format("/CirnoFunky%02d.png", i + 1));
            assertEquals("frame " + i, pixel(file, 25, 25), pixel(frames[i], 25, 25));
        }
        Image screen = paint(canvas);
        boolean blueTitle = false;
        // Rows 10 to 29 are scanned across the full width for any pure blue pixel.
        for (int y = 10; y < 30; y++) {
            for (int x = 0; x < canvas.getWidth(); x++) {
                blueTitle |= pixel(screen, x, y) == 0x0000FF;
            }
        }
        assertTrue("the blue title is painted", blueTitle);
    }

    @Test
    public void animationAdvances() throws Exception {
        assertAnimates(startCiron9());
    }

    @Test
    public void musicLoops9classMid() throws Exception {
        Player player = (Player) field(startCiron9(), "musicPlayer");
        assertPlays(player);
        long length = MidiSystem.getSequence(getClass().getResourceAsStream("/9class.mid")).getMicrosecondLength();
        // getMicrosecondLength is in microseconds, so dividing by 1000 gives milliseconds:
        // 60,000,000 µs becomes a 60,300 ms sleep with the margin.
        Thread.sleep(length / 1000 + 300);
        assertEquals("still playing past the end: it loops", Player.STARTED, player.getState());
        // A media time below the length shows playback restarted.
        assertTrue(player.getMediaTime() < length);
    }

    @Test
    public void pauseStopsAndStartResumesSameCanvas() throws Exception {
        AnimationCanvas canvas = startCiron9();
        Player player = (Player) field(canvas, "musicPlayer");
        host().pauseApp();
        assertStill(canvas);
        // After pauseApp the player must sit in PREFETCHED, not STARTED or CLOSED.
        assertEquals(Player.PREFETCHED, player.getState());
        host().startApp();
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertAnimates(canvas);
        assertPlays(player);
        host().pauseApp();
        host().startApp(); // within one frame delay, while the old thread still sleeps
        Thread.sleep(250);
        int threads = 0;
        // Each stack frame of AnimationCanvas.run counts once, so two live animation threads give
        // 2.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                threads += call.getClassName().equals("AnimationCanvas") && call.getMethodName().equals("run") ? 1 : 0;
            }
        }
        assertEquals("one animation thread", 1, threads);
    }

    @Test
    public void exitCommandStopsAndDestroys() throws Exception {
        AnimationCanvas canvas = startCiron9();
        Player player = (Player) field(canvas, "musicPlayer");
        DisplayAccess display = host().getDisplayAccess();
        Command exit = null;
        // exit stays null when no command carries this label, and the next assertion then throws.
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals("退出Funky")) {
                exit = c;
            }
        }
        assertEquals(Command.EXIT, exit.getCommandType());
        // The command goes through the host's display access, as a key press on the phone would
        // deliver it.
        display.commandAction(exit, canvas);
        assertStill(canvas);
        assertEquals(Player.CLOSED, player.getState());
        assertNull("the host no longer runs it", MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void destroyAppFromHostStopsAndCloses() throws Exception {
        AnimationCanvas canvas = startCiron9();
        Player player = (Player) field(canvas, "musicPlayer");
        host().destroyApp(true);
        assertStill(canvas);
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void missingFrameAndMusicFallBack() throws Exception {
        // a MIDlet suite with one frame and the music missing
        File classes = new File(Ciron9.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File suite = File.createTempFile("ciron9", ".jar");
        suite.deleteOnExit();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // MIDlet-1 lists the name, an empty icon and the class to run.
        manifest.getMainAttributes().putValue("MIDlet-1", "Ciron9, , Ciron9");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(suite), manifest)) {
            for (File f : classes.listFiles()) {
                if (!f.getName().equals("CirnoFunky07.png") && !f.getName().equals("9class.mid")) {
                    jar.putNextEntry(new JarEntry(f.getName()));
                    Files.copy(f.toPath(), jar);
                }
            }
        }
        // Given a jar path, the host loads the suite from it instead of from the system class
        // loader.
        Object canvas = start(suite.getPath());
        assertEquals("AnimationCanvas", canvas.getClass().getName());
        Image[] frames = (Image[]) field(canvas, "frames");
        int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
        for (int i = 0; i < 18; i++) {
            // All 18 frames must be placeholders coloured by index, so frame 6 (file 07) is 6 % 4
            // = 2, blue.
            assertEquals("placeholder " + i, colours[i % 4], pixel(frames[i], 40, 40));
        }
        // Without 9class.mid there is no player, yet isRunning must still be true.
        assertNull(field(canvas, "musicPlayer"));
        assertTrue((Boolean) field(canvas, "isRunning"));
    }
}
