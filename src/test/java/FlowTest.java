/*
 * Walks the game from a fresh start with no save, as a player would: logo, the Warning screen's
 * two sound choices, the title and its menu, credits, a new game, the in-game leave prompt and the
 * more-games exit. All steps share one MIDlet, started once in start, and run in name order. Each
 * begins on the screen the previous one leaves, so reordering or dropping one breaks the rest. The
 * messages list collects the text of messages the emulator raises, so that step7 can find the
 * address the MIDlet hands on as it exits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The game from its start, with no save, as a player walks through it; each step goes on from the last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    static KeyCodeSet kcs;
    /**
     * Appended to by the emulator's listener and read only in step7's last assertions.
     */
    static final List<String> messages = new ArrayList<>();

    @BeforeClass
    public static void start() {
        // The listener is added before the MIDlet starts, so no message raised during the run is
        // missed.
        Message.addListener((level, title, text, e) -> messages.add(text));
        kcs = Phone.start();
    }

    @Test
    public void step1_logoHandsOverToWarningOnTheShownScreen() {
        Phone.waitFor("the logo", () -> Phone.pixel(40, 100) == 0xC03030);
        Phone.waitFor("the Warning screen", () -> Phone.pixel(30, 48) == 0xE0C020);
    }

    @Test
    public void step2_warningChoicesThenTitle() {
        Phone.press(KeyCodeSet.RIGHT_KEY);
        assertFalse(Warning.IsPlayWav);
        // LEFT then RIGHT leaves wav off, FIRE moves to the music choice and RIGHT turns music
        // off. The static flags can be read straight after each press because press waits until
        // the key has been taken.
        Phone.press(KeyCodeSet.LEFT_KEY, KeyCodeSet.RIGHT_KEY, KeyCodeSet.FIRE_KEY, KeyCodeSet.RIGHT_KEY);
        assertFalse(Warning.IsPlayWav);
        assertFalse(Warning.IsPlayMusic);
        Phone.press(KeyCodeSet.LEFT_KEY);
        assertTrue(Warning.IsPlayMusic);
        // Three FIREs leave the Warning screen. The centre colour 0x302050 is the check for the
        // title that every test in this run uses.
        Phone.press(KeyCodeSet.FIRE_KEY, KeyCodeSet.FIRE_KEY, KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the title", () -> Phone.centre() == 0x302050);
        Phone.waitFor("the title track", () -> LogoShow.Musicplayer != null);
        assertEquals("the title track loops", -1, LogoShow.Musicplayer.get_PlayCount());
        // Wav is set back on directly, so the later steps play with effects even though the player
        // chose off here.
        Warning.IsPlayWav = true;
    }

    @Test
    public void step3_menuWrapsAndSkipsContinueWithoutSave() {
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the menu", () -> Phone.menuRow() == 0);
        Phone.press(KeyCodeSet.DOWN_KEY);
        // With no save, entry 1 (continue) is skipped in both directions, and entries 0 to 4 wrap
        // at either end.
        Phone.waitFor("down to skip continue", () -> Phone.menuRow() == 2);
        Phone.press(KeyCodeSet.UP_KEY);
        Phone.waitFor("up to skip continue", () -> Phone.menuRow() == 0);
        Phone.press(KeyCodeSet.UP_KEY);
        Phone.waitFor("up from the top to wrap", () -> Phone.menuRow() == 4);
        Phone.press(KeyCodeSet.DOWN_KEY);
        Phone.waitFor("down from the bottom to wrap", () -> Phone.menuRow() == 0);
    }

    @Test
    public void step4_creditsScrollAndAKeyReturnsToTitle() {
        // Entry 2 opens the credits. menuTo presses at most five times and then asserts that the
        // cursor arrived.
        Phone.menuTo(2, KeyCodeSet.DOWN_KEY);
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the credits", () -> Phone.centre() == 0);
        // Only every second row of the centre column is sampled, which still finds any white run
        // that is at least two rows tall.
        Phone.waitFor("a staff line", () -> {
            int[] screen = Phone.screen();
            for (int y = 0; y < kcs.getHeight(); y += 2) {
                if (screen[y * kcs.getWidth() + kcs.getWidth() / 2] == 0xFFFFFF) {
                    return true;
                }
            }
            return false;
        });
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the title", () -> Phone.centre() == 0x302050);
    }

    @Test
    public void step5_newGamePlaysTheStoryFromItsStart() {
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.menuTo(0, KeyCodeSet.UP_KEY);
        Phone.press(KeyCodeSet.FIRE_KEY);
        // The save key becomes m0 as the story passes its first marker, so a new game is seen
        // through the save before it is seen on screen.
        Phone.waitFor("the story's first marker", () -> "m0".equals(kcs.scorerd.getTitleData()));
        Phone.waitFor("the story's background", () -> Phone.pixel(2, 2) == 0x101018);
    }

    @Test
    public void step6_inGameMenuLeaveYesReturnsToTitle() {
        // The soft key opens the in-game menu, UP wraps to its last item and FIRE picks it. LEFT
        // then moves the leave prompt to yes and FIRE confirms.
        Phone.press(KeyCodeSet.LEFT_SOFT_KEY, KeyCodeSet.UP_KEY, KeyCodeSet.FIRE_KEY, KeyCodeSet.LEFT_KEY, KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the title", () -> Phone.centre() == 0x302050);
    }

    @Test
    public void step7_moreGamesNoReturnsYesHandsOnTheUrlAndExits() {
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.menuTo(3, KeyCodeSet.UP_KEY);
        // The first time, RIGHT answers no and the menu comes back still on entry 3. The second
        // time, LEFT answers yes and the MIDlet ends.
        Phone.press(KeyCodeSet.FIRE_KEY, KeyCodeSet.RIGHT_KEY, KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the menu", () -> Phone.menuRow() == 3);
        Phone.press(KeyCodeSet.FIRE_KEY, KeyCodeSet.LEFT_KEY, KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Midlet.ml) == null);
        // The address appears only as the tail of a message text. On failure the assertion prints
        // all collected messages.
        assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.endsWith("http://games.example/")));
        // Ending the MIDlet also leaves the shared track player unset.
        assertNull(LogoShow.Musicplayer);
    }
}
