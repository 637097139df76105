import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** The game started in MicroEmulator headless in this JVM, driven and read as the phone does. */
class Phone {
    static KeyCodeSet kcs;

    /** Starts the MIDlet once a JVM and returns the canvas the phone shows. */
    static KeyCodeSet start() {
        if (kcs == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Midlet",
                    "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
            kcs = (KeyCodeSet) KeyCodeSet.display.getCurrent();
        }
        return kcs;
    }

    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses keys, each once the screen on show has taken the last and finished its frame. */
    static void press(int... keys) {
        for (int key : keys) {
            kcs.keyPressed(key);
            waitFor("key " + key + " to be taken", () -> kcs.userkeyCode == 0);
            sleep(20);
        }
    }

    /** What the phone shows, row by row, read until two reads agree so that no half-drawn frame is taken. */
    static int[] screen() {
        int[] last = null;
        int[] now = read();
        while (!Arrays.equals(last, now)) {
            last = now;
            sleep(2);
            now = read();
        }
        return now;
    }

    private static int[] read() {
        int width = kcs.getWidth(), height = kcs.getHeight();
        Image shown = Image.createImage(width, height);
        kcs.paint(shown.getGraphics());
        int[] rgb = new int[width * height];
        shown.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** The colour at x, y of what the phone shows. */
    static int pixel(int x, int y) {
        return screen()[y * kcs.getWidth() + x];
    }

    /** Whether text or art of the colour (its channels full or empty) shows in the rectangle. */
    static boolean shows(int colour, int x, int y, int w, int h) {
        int[] screen = screen();
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int pixel = screen[j * kcs.getWidth() + i];
                boolean tinted = true;
                for (int shift = 0; shift < 24; shift += 8) {
                    int p = pixel >> shift & 0xFF;
                    tinted &= (colour >> shift & 0xFF) == 0 ? p == 0 : p >= 0x80;
                }
                if (tinted) {
                    return true;
                }
            }
        }
        return false;
    }

    static int centre() {
        return pixel(kcs.getWidth() / 2, kcs.getHeight() / 2);
    }

    /** From the Warning screen, both choices left on, to the title's open menu. */
    static void toMenu() {
        press(KeyCodeSet.FIRE_KEY, KeyCodeSet.FIRE_KEY, KeyCodeSet.FIRE_KEY, KeyCodeSet.FIRE_KEY);
        waitFor("the title track", () -> LogoShow.Musicplayer != null);
        press(KeyCodeSet.FIRE_KEY);
        waitFor("the menu", () -> menuRow() >= 0);
    }

    /** Ends the title screen's loop, found among the phone's threads, and its track, so that only a test's Main takes keys. */
    static void stopTitle() throws Exception {
        Field target = Thread.class.getDeclaredField("target");
        Field sleeping = MainMenu.class.getDeclaredField("sleeping");
        target.setAccessible(true);
        sleeping.setAccessible(true);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (target.get(thread) instanceof MainMenu) {
                sleeping.setBoolean(target.get(thread), true);
                thread.join();
            }
        }
        LogoShow.Musicplayer.close();
        LogoShow.Musicplayer = null;
    }

    /** The title menu's entry under the cursor, read off the screen; -1 while no menu shows. */
    static int menuRow() {
        int top = kcs.getHeight() / 2 - 42;
        int[] screen = screen();
        for (int y = top; y < top + 5 * 14; y++) {
            if (screen[y * kcs.getWidth() + 45] == 0xC0A040) {
                return (y - top) / 14;
            }
        }
        return -1;
    }

    /** Moves the title menu's cursor to entry and waits until the screen shows it there. */
    static void menuTo(int entry, int key) {
        for (int i = 0; i < 5 && menuRow() != entry; i++) {
            press(key);
            sleep(80);
        }
        assertEquals(entry, menuRow());
    }

    /** A script as Main reads it: Integers as writeInt, Strings as writeUTF. */
    static DataInputStream script(Object... parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Object part : parts) {
                if (part instanceof String) {
                    out.writeUTF((String) part);
                } else {
                    out.writeInt((Integer) part);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** Starts main on the phone's canvas, playing the given script in place of /d/Data. */
    static Main play(Main main, Object... script) throws Exception {
        Field sleeping = Main.class.getDeclaredField("sleeping");
        Field thread = Main.class.getDeclaredField("th");
        sleeping.setAccessible(true);
        thread.setAccessible(true);
        sleeping.setBoolean(main, true);
        main.start();
        ((Thread) thread.get(main)).join();
        kcs.g.setColor(0);
        kcs.g.fillRect(0, 0, kcs.getWidth(), kcs.getHeight());
        main.dis = script(script);
        sleeping.setBoolean(main, false);
        new Thread(main).start();
        return main;
    }

    /** Ends main's loop after its current tick. */
    static void stop(Main main) throws Exception {
        Field sleeping = Main.class.getDeclaredField("sleeping");
        sleeping.setAccessible(true);
        sleeping.setBoolean(main, true);
        sleep(50);
    }
}
