/*
 * Checks the canvas's tables from raw to logical key codes for each layout, and the save record
 * store. The title's loop and track are stopped first, so no other thread takes keys or clears
 * userkeyCode while the test is reading it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The key layouts and the save, on the phone with its title's loop ended. */
public class PhoneTest {
    static KeyCodeSet kcs;

    @BeforeClass
    public static void quietPhone() throws Exception {
        kcs = Phone.start();
        Phone.toMenu();
        Phone.stopTitle();
    }

    /**
     * rawThenLogical holds pairs of a raw code and the logical code expected in userkeyCode. For
     * example, layout 1 maps raw -20 to -5. Both KeyStyle and userkeyCode are reset afterwards, so
     * the other tests see layout 0 and no pending key.
     */
    static void layout(int style, int... rawThenLogical) {
        KeyCodeSet.KeyStyle = (byte) style;
        for (int i = 0; i < rawThenLogical.length; i += 2) {
            kcs.keyPressed(rawThenLogical[i]);
            assertEquals("layout " + style + ", raw " + rawThenLogical[i], rawThenLogical[i + 1], kcs.userkeyCode);
        }
        kcs.userkeyCode = 0;
        KeyCodeSet.KeyStyle = 0;
    }

    @Test
    public void keyLayoutsMapRawCodesAndUnknownCodesGiveZero() {
        // In layout 0 the arrow codes and the number keys 2, 8, 4, 6 and 5 give the same logical
        // codes. -20 and KEY_NUM1 are not in the table and give 0.
        layout(0, -1, -1, Canvas.KEY_NUM2, -1, -2, -2, Canvas.KEY_NUM8, -2, -3, -3, Canvas.KEY_NUM4, -3,
                -4, -4, Canvas.KEY_NUM6, -4, -5, -5, Canvas.KEY_NUM5, -5, -6, -6, -7, -7, -20, 0, Canvas.KEY_NUM1, 0);
        layout(1, -20, -5, -6, -2, -2, -3, -1, -1, -5, -4, -21, -6, -22, -7, -7, 0, -3, 0);
        layout(2, -5, -5, -4, -4, -21, -6, -22, -7, -6, 0, -7, 0);
        layout(3, -5, -5, -1, -1, -7, -6, -6, -7, -21, 0);
        layout(4, -5, 0);
    }

    @Test
    public void saveOverwriteReadAndDelete() throws Exception {
        scoreRecord record = new scoreRecord();
        // The stores live in memory for as long as the emulator runs, so deleting first clears any
        // save left by an earlier test in this JVM.
        record.delRecord("TitleData");
        assertFalse(record.isHaveSaveData());
        assertEquals("a missing store reads as no key", "", new scoreRecord().getTitleData());
        record.saveTitleData("k1");
        assertTrue(record.isHaveSaveData());
        // A second save, here with non-ASCII text, must replace record 1 rather than add a record,
        // and it must read back through a new scoreRecord.
        record.saveTitleData("Chương 2");
        assertEquals("Chương 2", new scoreRecord().getTitleData());
        RecordStore store = RecordStore.openRecordStore("TitleData", false);
        assertEquals("the save overwrites record 1", 1, store.getNumRecords());
        store.closeRecordStore();
        record.delRecord("TitleData");
        assertFalse(record.isHaveSaveData());
    }

    @Test
    public void encodeDecode() {
        scoreRecord record = new scoreRecord();
        assertEquals("Ngôi Nhà", record.decode(record.encode("Ngôi Nhà")));
        // decode turns null into the empty string, the same value a missing store reads as.
        assertEquals("", record.decode(null));
    }
}
