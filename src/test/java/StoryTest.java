/*
 * Drives the story engine directly. Each test builds a short script of ints and strings, starts a
 * fresh Main on the phone's canvas with Phone.play, and watches the outcome through Main's public
 * fields, the screen's pixels, the save key and LogoShow's shared track. The title's loop is
 * stopped once before all tests, so only the Main under test reacts to keys. After each test its
 * Main is stopped, and the shared track and both Warning flags are reset. They are all static, so
 * the next test would otherwise inherit them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The story engine: real Mains on the phone's canvas, each playing a short script. The title's
 * loop is ended first, so that only the Main under test takes keys.
 */
public class StoryTest {
    static KeyCodeSet kcs;
    static int width, height;
    /**
     * Set by play, so when a test starts several Mains in turn, stop ends only the last one.
     */
    Main main;

    @BeforeClass
    public static void quietPhone() throws Exception {
        kcs = Phone.start();
        width = kcs.getWidth();
        height = kcs.getHeight();
        Phone.toMenu();
        Phone.stopTitle();
    }

    @After
    public void stop() throws Exception {
        Phone.stop(main);
        if (LogoShow.Musicplayer != null) {
            LogoShow.Musicplayer.close();
            LogoShow.Musicplayer = null;
        }
        Warning.IsPlayMusic = true;
        Warning.IsPlayWav = true;
    }

    Main play(Object... script) throws Exception {
        return main = Phone.play(new Main(kcs), script);
    }

    /**
     * Waits until main.ControlFlow reaches flow. In these tests 70 is a wait, 40 a choice, 50
     * text, 30 titles and 20 a slide. The number is also put into the timeout message.
     */
    void waitFor(String what, int flow) {
        Phone.waitFor(what + " (state " + flow + ")", () -> main.ControlFlow == flow);
    }

    @Test
    public void backgroundColourAndBothWaits() throws Exception {
        // The script draws colour 0x112233 and waits for a key, draws 0x445566 and waits 400 ms,
        // then draws 0x778899 and waits for a key.
        play(1, 0x112233, 7, 0, 1, 0x445566, 7, 400, 1, 0x778899, 7, 0);
        waitFor("a key", 70);
        assertEquals(0x112233, Phone.centre());
        Phone.sleep(200);
        assertEquals("a key wait holds", 70, main.ControlFlow);
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the timed wait", () -> Phone.centre() == 0x445566);
        // Timing starts only once the second colour shows, and part of the 400 ms may already have
        // passed by then, so the bound checked is 300 ms.
        long waited = System.currentTimeMillis();
        waitFor("the next key", 70);
        assertTrue(System.currentTimeMillis() - waited >= 300);
        assertEquals(0x778899, Phone.centre());
    }

    @Test
    public void imageSlidesInFromItsStyleSide() throws Exception {
        // Mid-slide the image shows at x 2 but not yet at the centre. At rest it covers the centre
        // and the left edge is black again, so it moved in from the side rather than appearing in
        // place.
        play(1, 0, 2, "bg.png", 3, 2, 7, 0);
        Phone.waitFor("the image at the left edge", () -> Phone.pixel(2, height / 2) == 0x405040);
        assertEquals(20, main.ControlFlow);
        assertNotEquals(0x405040, Phone.centre());
        waitFor("the end of the slide", 70);
        assertEquals(0x405040, Phone.centre());
        assertEquals(0, Phone.pixel(2, height / 2));
    }

    @Test
    public void titlesTypeOutThenWaitForKey() throws Exception {
        // Each title is found by its colour in a 30 by 14 box, above and below the centre. shows
        // counts a pixel whose channels are at least half on wherever the colour's channels are
        // full, so partly lit glyph edges still match.
        play(1, 0, 3, "MMM", 0, 0xFF0000, "MMM", 0, 0x00FF00, 1, 0x010101, 7, 0);
        Phone.waitFor("the first title", () -> Phone.shows(0xFF0000, width / 2 - 15, height / 2 - 20, 30, 14));
        Phone.waitFor("the second title", () -> Phone.shows(0x00FF00, width / 2 - 15, height / 2 + 15, 30, 14));
        // The 200 ms pause shows that state 30 holds without a key instead of running straight on.
        Phone.sleep(200);
        assertEquals("the titles wait for a key", 30, main.ControlFlow);
        Phone.press(KeyCodeSet.FIRE_KEY);
        waitFor("the next command", 70);
        assertEquals(0x010101, Phone.centre());
    }

    /**
     * Each 99 opens a branch named by its first string, with the key to save second. A, B and C
     * only fill a colour. The last branch, L, saves end and waits, as the time-out case asserts.
     */
    static final Object[] CHOICE_BRANCHES = {99, "A", "ka", 1, 0xAA0000, 99, "B", "kb", 1, 0x00BB00,
            99, "C", "kc", 1, 0x0000CC, 99, "L", "end", 7, 0};

    /**
     * Builds a choice of items a, b and c with countdown as its time-out in ms, then appends the
     * shared branches. Items a, b and c lead to branches A, B and C.
     */
    Object[] choice(int countdown) {
        Object[] head = {4, 3, 0xFFFFFF, 0xFF0000, "a", "b", "c", "", countdown};
        Object[] script = new Object[head.length + CHOICE_BRANCHES.length];
        System.arraycopy(head, 0, script, 0, head.length);
        System.arraycopy(CHOICE_BRANCHES, 0, script, head.length, CHOICE_BRANCHES.length);
        return script;
    }

    @Test
    public void choiceByKeysWithWrapAroundOrByTimeOut() throws Exception {
        play(choice(5000));
        waitFor("the choice", 40);
        // UP from a wraps to c, then DOWN twice goes from c to a to b, so FIRE takes b.
        Phone.press(KeyCodeSet.UP_KEY, KeyCodeSet.DOWN_KEY, KeyCodeSet.DOWN_KEY, KeyCodeSet.FIRE_KEY);
        waitFor("the end of the branches", 70);
        assertEquals("item b names branch B", 0x00BB00, Phone.centre());
        Phone.stop(main);

        play(choice(5000));
        waitFor("the choice", 40);
        Phone.press(KeyCodeSet.UP_KEY, KeyCodeSet.FIRE_KEY);
        waitFor("the end of the branches", 70);
        assertEquals("up from the first item wraps to c", 0x0000CC, Phone.centre());
        Phone.stop(main);

        // No key is pressed here, so only the time-out can end the choice. It takes the
        // highlighted first item, and passing branch L writes end to the save.
        long started = System.currentTimeMillis();
        play(choice(300));
        waitFor("the end of the branches", 70);
        assertTrue(System.currentTimeMillis() - started >= 800);
        assertEquals("the time-out takes the highlighted item a", 0xAA0000, Phone.centre());
        assertEquals("end", kcs.scorerd.getTitleData());
    }

    @Test
    public void textColoursLineBreakAndPageBreak() throws Exception {
        play(1, 0x000000, 5, "/0/rM/gM/bM/eM\nM/pM/4M", 7, 0);
        Font font = kcs.g.getFont();
        // m is one cell, a glyph plus one pixel of spacing. Text starts a tenth of the width in
        // and a ninth of the height down, so for example the third M sits at left + 2 * m.
        int m = font.charWidth('M') + 1, row = font.getHeight(), left = width / 10, top = height / 9;
        waitFor("the text", 50);
        // The light grey page arrow in the bottom-right corner shows that the first page is fully
        // out and waiting for a key.
        Phone.waitFor("the first page", () -> Phone.pixel(width - 10, height - 10) == 0xE0E0E0);
        assertEquals(50, main.ControlFlow);
        assertTrue(Phone.shows(0xFF0000, left, top, m, row));
        assertTrue(Phone.shows(0x00FF00, left + m, top, m, row));
        assertTrue(Phone.shows(0x0000FF, left + 2 * m, top, m, row));
        // /e leaves row 1 empty, so the next M starts row 2, and the newline puts the M after it
        // at the start of row 3.
        assertTrue("/e leaves an empty row", Phone.shows(0x0000FF, left, top + 2 * row, m, row));
        assertTrue("a newline starts the next row", Phone.shows(0x0000FF, left, top + 3 * row, m, row));
        Phone.press(KeyCodeSet.FIRE_KEY);
        waitFor("the end of the text", 70);
        // The new page starts blank but keeps the blue set before the break. Its second M, after
        // /4, sits in the second cell.
        assertFalse("the page was cleared", Phone.shows(0xFF0000, left, top, m, row));
        assertTrue(Phone.shows(0x0000FF, left + m, top, m, row));
        assertEquals("/4 sets the slowest speed", 200, main.TextSpeed);
    }

    @Test
    public void textPausesHoldTheText() throws Exception {
        long started = System.currentTimeMillis();
        // The pause code inside the text holds it, so reaching the wait takes at least 2000 ms.
        play(5, "/0a/8b", 7, 0);
        waitFor("the end of the text", 70);
        assertTrue(System.currentTimeMillis() - started >= 2000);
    }

    @Test
    public void fastTextUntilTheNextWait() throws Exception {
        // The leading /2 is asserted as speed 80. RIGHT_SOFT_KEY drops the speed to 10 for the
        // rest of that text, and the next text command runs at 80 again.
        play(5, "/2abcdefghijklm/rnopqrst/guvwxyz", 7, 0, 5, "abc", 7, 0);
        Phone.waitFor("the text", () -> main.ControlFlow == 50 && main.TextSpeed == 80);
        Phone.press(KeyCodeSet.RIGHT_SOFT_KEY);
        Phone.waitFor("the fast text", () -> main.TextSpeed == 10);
        waitFor("the wait", 70);
        Phone.press(KeyCodeSet.FIRE_KEY);
        // Either state is accepted because the short second text may finish before a poll sees
        // state 50.
        Phone.waitFor("the next text", () -> main.ControlFlow == 50 || main.ControlFlow == 70);
        assertEquals("the script's speed is back", 80, main.TextSpeed);
    }

    @Test
    public void musicCountedTrackReplaysAfterItsGapThenCloses() throws Exception {
        // With a play count of 2 and a 300 ms gap, the first play leaves the count at 1 and the
        // replay after the gap drops it to 0. After that last play, the shared track is closed and
        // set to null.
        play(9, "ghost.mid", 2, 300, 0, 80, 7, 0);
        waitFor("the wait", 70);
        soundCheck(1, 80);
        Phone.waitFor("the replay", () -> LogoShow.Musicplayer != null && LogoShow.Musicplayer.get_PlayCount() == 0);
        Phone.waitFor("the close after the last play", () -> LogoShow.Musicplayer == null);
    }

    /**
     * Reads LogoShow's shared track, which must already be set. A null track ends the test with an
     * exception rather than an assertion message.
     */
    static void soundCheck(int playCount, int volume) {
        assertEquals(playCount, LogoShow.Musicplayer.get_PlayCount());
        assertEquals(volume, LogoShow.Musicplayer.getVolume());
    }

    @Test
    public void musicLoopsFadesInFadesOutAndCuts() throws Exception {
        // The first wait finds the looping track fading in towards 70. The second, after 10 with
        // 30, fades it to 0. Then the wav plays at 90 with a play count of -1, and 10 with 0 cuts
        // the volume at once.
        play(9, "ghost.mid", 0, 0, 20, 70, 7, 0, 10, 30, 7, 0, 9, "door.wav", 0, 0, 0, 90, 7, 0, 10, 0, 7, 0);
        waitFor("the wait", 70);
        assertTrue(LogoShow.Musicplayer.getVolume() < 70);
        Phone.waitFor("the fade-in", () -> LogoShow.Musicplayer.getVolume() == 70);
        // Waiting past the track's length, about one second as SoundObjTest shows, proves that a
        // looping track keeps playing.
        Phone.sleep(1200);
        assertFalse("a looping track does not end", LogoShow.Musicplayer.IsMusicStop());
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the fade-out", () -> LogoShow.Musicplayer.getVolume() == 0);
        Phone.press(KeyCodeSet.FIRE_KEY);
        waitFor("the wav", 70);
        soundCheck(-1, 90);
        Phone.press(KeyCodeSet.FIRE_KEY);
        waitFor("the cut", 70);
        assertEquals(0, LogoShow.Musicplayer.getVolume());
    }

    @Test
    public void musicObeysTheWarningChoices() throws Exception {
        // With wav off, the wav command must still read all its arguments, which the next colour
        // being drawn proves. The MIDI after it still plays, and its count drops from 1 to 0 after
        // its one play.
        Warning.IsPlayWav = false;
        play(9, "door.wav", 1, 0, 0, 90, 1, 0x123456, 7, 0, 9, "ghost.mid", 1, 0, 0, 80, 7, 0);
        waitFor("the wait", 70);
        assertNull("wav off", LogoShow.Musicplayer);
        assertEquals("the arguments were read", 0x123456, Phone.centre());
        Phone.press(KeyCodeSet.FIRE_KEY);
        waitFor("the wait", 70);
        soundCheck(0, 80);
        Phone.stop(main);

        Warning.IsPlayWav = true;
        Warning.IsPlayMusic = false;
        // Music off silences the MIDI in the same way while wav stays on.
        play(9, "ghost.mid", 1, 0, 0, 80, 1, 0x654321, 7, 0);
        waitFor("the wait", 70);
        assertNull("music off", LogoShow.Musicplayer);
        assertEquals(0x654321, Phone.centre());
    }

    @Test
    public void vibrateThenFlashUntilItsEnd() throws Exception {
        // After a vibration, the flash keeps alternating white and black at the centre through the
        // key wait. The command after that wait ends it, so the next colour must then hold for 40
        // samples taken 10 ms apart.
        play(1, 0, 11, 200, 12, 200, 0xFFFFFF, 7, 0, 120, 1, 0x123456, 7, 0);
        waitFor("the wait", 70);
        Phone.waitFor("the flash", () -> Phone.centre() == 0xFFFFFF);
        Phone.waitFor("the gap between flashes", () -> Phone.centre() == 0);
        Phone.press(KeyCodeSet.FIRE_KEY);
        waitFor("the wait", 70);
        for (int i = 0; i < 40; i++) {
            assertEquals("no flash after its end", 0x123456, Phone.centre());
            Phone.sleep(10);
        }
    }

    /**
     * Over a white background, dark means the centre's blue channel is below 0x40.
     */
    static boolean dark() {
        return (Phone.centre() & 0xFF) < 0x40;
    }

    @Test
    public void blockFadeStyles() throws Exception {
        // The three styles of the same image differ in when the script goes on. Style 1 goes on at
        // its darkest and then falls back to white. Style 2 starts dark and ends white. Style 3
        // builds up and then removes the image.
        play(1, 0xFFFFFF, 13, "alpha_b.png", 1, 2, 7, 0);
        waitFor("style 1 at its peak", 70);
        assertTrue("style 1 releases the script at its darkest", dark());
        Phone.waitFor("style 1 falling back", () -> Phone.centre() == 0xFFFFFF);
        Phone.stop(main);

        play(1, 0xFFFFFF, 13, "alpha_b.png", 2, 2, 7, 0);
        Phone.waitFor("style 2 starting dark", StoryTest::dark);
        waitFor("style 2's end", 70);
        assertEquals(0xFFFFFF, Phone.centre());
        Phone.stop(main);

        play(1, 0xFFFFFF, 13, "alpha_b.png", 3, 2, 7, 0);
        Phone.waitFor("style 3 building up", StoryTest::dark);
        waitFor("style 3's end", 70);
        assertEquals("style 3 removes the image", 0xFFFFFF, Phone.centre());
    }

    @Test
    public void shakeStylesMoveTheImageThenRest() throws Exception {
        // The test takes bg.png to be 160 by 100 and drawn centred. For example, a 240 by 320
        // screen gives top 110 and left 40.
        int top = (height - 100) / 2, left = (width - 160) / 2;
        // Shake direction 0 moves the image up past its top edge and direction 1 moves it left.
        // Both must come back to rest.
        play(1, 0, 2, "bg.png", 0, 0, 14, 0, 4, 1, 400, 7, 0);
        Phone.waitFor("the image moved up", () -> Phone.pixel(width / 2, top - 2) == 0x405040);
        Phone.waitFor("the image at rest", () -> Phone.pixel(width / 2, top - 2) == 0 && Phone.pixel(width / 2, top + 1) == 0x405040);
        Phone.stop(main);

        play(1, 0, 2, "bg.png", 0, 0, 14, 1, 4, 1, 400, 7, 0);
        Phone.waitFor("the image moved left", () -> Phone.pixel(left - 2, height / 2) == 0x405040);
        Phone.waitFor("the image at rest", () -> Phone.pixel(left - 2, height / 2) == 0);
    }

    @Test
    public void clearTextThenImage() throws Exception {
        int top = height / 9;
        // 15 with 1 clears the text and 15 with 2 clears the image, as the two later waits show.
        play(1, 0, 2, "bg.png", 0, 0, 5, "/0/wMM", 7, 0, 15, 1, 7, 0, 15, 2, 7, 0);
        waitFor("the wait", 70);
        assertTrue(Phone.shows(0xFFFFFF, width / 10, top, 20, 14));
        Phone.press(KeyCodeSet.FIRE_KEY);
        waitFor("the wait", 70);
        assertFalse("text cleared", Phone.shows(0xFFFFFF, width / 10, top, 20, 14));
        assertEquals(0x405040, Phone.centre());
        Phone.press(KeyCodeSet.FIRE_KEY);
        waitFor("the wait", 70);
        assertEquals("image cleared", 0, Phone.centre());
    }

    /**
     * The first L branch offers a two-item choice of a or b. Branch A holds one of most commands,
     * so skipping it must read past every kind of argument. B fills green and waits, and the
     * closing L saves k2 and fills blue.
     */
    static final Object[] BRANCHES = {99, "L", "k0", 4, 2, 0xFFFFFF, 0xFF0000, "a", "b", "", "", 5000,
            99, "A", "ka", 9, "ghost.mid", 1, 0, 0, 80, 1, 0xAA0000, 2, "bg.png", 1, 2, 3, "t", 0, 0, "u", 0, 0,
            4, 2, 0, 0, "a", "b", "", "", 100, 5, "x/p", 7, 0, 10, 0, 11, 100, 12, 100, 0, 120,
            13, "alpha_b.png", 1, 0, 14, 0, 2, 0, 100, 15, 3,
            99, "B", "kb", 1, 0x00BB00, 7, 0, 99, "L", "k2", 1, 0x0000CC, 7, 0};

    @Test
    public void markersSkipOtherBranchesAndEveryCommandInThemOnARunAndOnContinue() throws Exception {
        // DOWN then FIRE picks b, so branch A and its music must be skipped entirely.
        play(BRANCHES);
        waitFor("the choice", 40);
        Phone.press(KeyCodeSet.DOWN_KEY, KeyCodeSet.FIRE_KEY);
        waitFor("branch B's wait", 70);
        assertEquals(0x00BB00, Phone.centre());
        assertNull("branch A's music was skipped", LogoShow.Musicplayer);
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the closing branch", () -> Phone.centre() == 0x0000CC);
        // The save holds the last marker passed, k2, not the chosen kb.
        assertEquals("k2", kcs.scorerd.getTitleData());
        Phone.stop(main);

        // A Main given the key kb plays from the script's start up to marker kb with no choice
        // shown, and lands on branch B's wait as a continue does.
        main = Phone.play(new Main(kcs, "kb"), BRANCHES);
        waitFor("branch B's wait", 70);
        assertEquals(0x00BB00, Phone.centre());
        assertNull(LogoShow.Musicplayer);
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the closing branch", () -> Phone.centre() == 0x0000CC);
        Phone.stop(main);

        // A script whose only branch is skipped goes straight to the credits state 777.
        play(99, "A", "ka", 7, 0);
        waitFor("the credits after a skipped last branch", 777);
    }

    @Test
    public void inGameMenuOpensFromAnyStateChoosesAndCloses() throws Exception {
        // Slow /4 text keeps the engine in state 50 while the menu is tried. 998 is the open menu
        // and 999 is the leave prompt.
        play(5, "/4abcdefghijklmnop", 7, 0, 1, 0x123456, 7, 0);
        waitFor("the text", 50);
        Phone.press(KeyCodeSet.LEFT_SOFT_KEY);
        waitFor("the menu", 998);
        Phone.waitFor("the menu slid open", () -> Phone.pixel(5, height - 30) == 0x404060);
        // Two DOWNs reach item 2, which shows the about panel. Two more go to item 3 and wrap back
        // to 0.
        Phone.press(KeyCodeSet.DOWN_KEY, KeyCodeSet.DOWN_KEY);
        Phone.waitFor("the about panel", () -> Phone.pixel(60, height - 30) == 0x606080);
        Phone.press(KeyCodeSet.DOWN_KEY, KeyCodeSet.DOWN_KEY);
        assertEquals("down wraps", 0, main.Menu_Choose);
        Phone.press(KeyCodeSet.FIRE_KEY);
        assertEquals("resume", 50, main.ControlFlow);
        Phone.waitFor("the menu slid shut", () -> Phone.pixel(5, height - 30) != 0x404060);
        // Reopening starts at 0 and UP wraps to 3. The soft key then closes the menu and resets
        // the choice to 0.
        Phone.press(KeyCodeSet.LEFT_SOFT_KEY, KeyCodeSet.UP_KEY);
        assertEquals("up wraps", 3, main.Menu_Choose);
        Phone.press(KeyCodeSet.LEFT_SOFT_KEY);
        assertEquals("the soft key closes it", 50, main.ControlFlow);
        assertEquals(0, main.Menu_Choose);
        // UP and FIRE pick item 3, the leave prompt. LEFT then RIGHT lands on no, and FIRE returns
        // to the text.
        Phone.press(KeyCodeSet.LEFT_SOFT_KEY, KeyCodeSet.UP_KEY, KeyCodeSet.FIRE_KEY);
        assertEquals("the leave prompt", 999, main.ControlFlow);
        Phone.press(KeyCodeSet.LEFT_KEY, KeyCodeSet.RIGHT_KEY, KeyCodeSet.FIRE_KEY);
        assertEquals("no returns to the story", 50, main.ControlFlow);
        waitFor("the wait", 70);
        Phone.press(KeyCodeSet.FIRE_KEY);
        Phone.waitFor("the story going on", () -> Phone.centre() == 0x123456);
    }

    @Test
    public void soundLevelMovesTheLiveVolumeAndTheNextTrack() throws Exception {
        play(9, "ghost.mid", 0, 0, 0, 80, 7, 0, 9, "ghost.mid", 0, 0, 0, 80, 7, 0);
        waitFor("the wait", 70);
        // Item 1 sets the sound level. One LEFT lowers it to 1 and the playing track to 65. Two
        // more stop at 0 with a volume of 50, so each step here moves the volume by 15 and the
        // level does not go below 0.
        Phone.press(KeyCodeSet.LEFT_SOFT_KEY, KeyCodeSet.DOWN_KEY, KeyCodeSet.LEFT_KEY);
        assertEquals(1, main.Sound_Level);
        soundCheck(-1, 65);
        Phone.press(KeyCodeSet.LEFT_KEY, KeyCodeSet.LEFT_KEY);
        assertEquals(0, main.Sound_Level);
        soundCheck(-1, 50);
        Phone.press(KeyCodeSet.RIGHT_KEY, KeyCodeSet.LEFT_SOFT_KEY);
        assertEquals(1, main.Sound_Level);
        soundCheck(-1, 65);
        // The next track asks for 80 in its script, but plays at the level's 65.
        Phone.press(KeyCodeSet.FIRE_KEY);
        waitFor("the next track", 70);
        soundCheck(-1, 65);
    }
}
