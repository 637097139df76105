/*
 * Runs the game on the emulated phone with a save key of m1b written before the title menu opens.
 * It checks that the menu then starts on its continue entry, that continuing replays into the
 * saved branch, and that the story runs on through the credits and the title to exit. All steps
 * share one MIDlet and the static canvas. They must run in name order, each starting from the
 * screen the previous step left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The game with a save made in branch B; each step goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    static KeyCodeSet kcs;

    @BeforeClass
    public static void start() {
        kcs = Phone.start();
        // The save must exist before toMenu opens the menu, because step1 expects the cursor
        // already on entry 1 with no key pressed.
        kcs.scorerd.saveTitleData("m1b");
        Phone.toMenu();
    }

    @Test
    public void step1_menuStartsOnContinueAndStopsThereWithSave() {
        assertEquals(1, Phone.menuRow());
        Phone.press(KeyCodeSet.UP_KEY);
        Phone.waitFor("entry 0", () -> Phone.menuRow() == 0);
        Phone.press(KeyCodeSet.DOWN_KEY);
        Phone.waitFor("entry 1", () -> Phone.menuRow() == 1);
    }

    @Test
    public void step2_continueReplaysToTheFirstMarkerThenGoesOnInTheSavedBranch() {
        Phone.press(KeyCodeSet.FIRE_KEY);
        // The dark corner colour shows that the menu has given way to the story's background.
        Phone.waitFor("the story's background", () -> Phone.pixel(2, 2) == 0x101018);
        Phone.waitFor("branch B's wav effect", () -> LogoShow.Musicplayer != null && LogoShow.Musicplayer.getVolume() == 90);
        assertEquals("m1b", kcs.scorerd.getTitleData());
    }

    @Test
    public void step3_endOfScriptShowsCreditsWithTitleTrackThenTitle() {
        Phone.waitFor("the page arrow", () -> Phone.pixel(kcs.getWidth() - 10, kcs.getHeight() - 10) == 0xE0E0E0);
        Phone.press(KeyCodeSet.FIRE_KEY);
        // The save key turns to m2 only at the closing marker, so polling it shows the script has
        // reached its end.
        Phone.waitFor("the closing marker", () -> "m2".equals(kcs.scorerd.getTitleData()));
        // A play count of -1 is how the looping title track is recognised, as FlowTest also
        // asserts.
        Phone.waitFor("the credits' title track", () -> LogoShow.Musicplayer != null && LogoShow.Musicplayer.get_PlayCount() == -1);
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the title", () -> Phone.centre() == 0x302050);
    }

    @Test
    public void step4_exitStopsTheTitleAndTheMidlet() {
        Phone.press(KeyCodeSet.FIRE_KEY);
        // menuTo presses UP until entry 4, exit, is under the cursor, passing the top of the menu
        // through its wrap.
        Phone.menuTo(4, KeyCodeSet.UP_KEY);
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Midlet.ml) == null);
        assertNull(LogoShow.Musicplayer);
    }
}
