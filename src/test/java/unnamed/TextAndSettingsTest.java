/*
 * Checks message texts, settings persistence and page layout on a headless emulator, with the
 * message catalog loaded once from the /hdr resource. Settings are checked by reopening the
 * settings record store and reading record 1, as a new start of the program would. The tests
 * expect byte 0 to hold sound, byte 2 units, byte 3 the language, and byte 8 + n whether hint n
 * was shown. Each test makes its own Engine, but the in-memory record store and the selected
 * catalog language are shared across tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextAndSettingsTest {

    @BeforeClass
    public static void bootEmulator() throws Exception {
        // MicroEmulator's headless host, set up as its Headless.main does: lcdui and the record
        // stores (kept in memory).
        java.lang.reflect.Field field = org.microemu.app.Headless.class.getDeclaredField("emulator");
        // The emulator field is private, so it is read by reflection.
        field.setAccessible(true);
        org.microemu.app.Common common = (org.microemu.app.Common) field.get(new org.microemu.app.Headless());
        // The memory option keeps record stores only for the life of this JVM, so each run starts
        // without saved settings.
        java.util.List params = new java.util.ArrayList(java.util.Arrays.asList("--rms", "memory"));
        common.initParams(params, new org.microemu.app.util.DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), org.microemu.device.j2se.J2SEDevice.class);
        InputStream in = TextAndSettingsTest.class.getResourceAsStream("/hdr");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the resource one byte at a time until read returns -1.
        for (int c = in.read(); c != -1; c = in.read()) {
            out.write(c);
        }
        MessageCatalog.load(out.toByteArray());
    }

    static String text(int id) {
        return MessageCatalog.formatText(id, new TextBuffer()).toString();
    }

    @Test
    public void choosingALanguageSwitchesTheTextsAndIsKeptAcrossARestart() throws Exception {
        Engine engine = new Engine();
        assertEquals("English", MessageCatalog.languageName(0, 0, null).toString());
        assertEquals("Deutsch", MessageCatalog.languageName(1, 0, null).toString());
        // Action 19 with arg 1 as PoseScreen runs it.
        MessageCatalog.select(1);
        engine.setLanguage(1);
        engine.saveSettings();
        assertEquals("Hauptmenü", text(454));
        engine.setLanguage(0);
        assertEquals("Main menu", text(454));
        // Byte 3 of the settings record holds the language index.
        assertTrue(restartedSettings()[3] == 1);
    }

    @Test
    public void toggledSettingsPersistInTheSettingsRecord() throws Exception {
        Engine engine = new Engine();
        boolean sound = Engine.isSoundOn();
        engine.setSoundOn(!sound);
        engine.setUnitMetric(false);
        byte[] saved = restartedSettings();
        // After the toggle, byte 0 is 1 if sound is now on and 0 if off. Byte 2 is 0 once miles
        // are chosen.
        assertEquals(sound ? 0 : 1, saved[0]);
        assertEquals(0, saved[2]);
        assertEquals("Units: mph", engine.appendLabel(242, new TextBuffer()).toString());
        // With miles chosen, 100 converts to 62.
        assertEquals(62, Engine.convertUnits(100));
    }

    @Test
    public void aHintIsShownOnlyOnce() throws Exception {
        Engine engine = new Engine();
        assertFalse(engine.isTipShown(6));
        engine.markMessageShown(6);
        assertTrue(engine.isTipShown(6));
        // Hint 6 is recorded at byte 8 + 6 = 14.
        assertEquals(1, restartedSettings()[8 + 6]);
    }

    @Test
    public void templatesAndNumberFormats() {
        RichTextView view = new RichTextView();
        TextBuffer out = new TextBuffer();
        view.formatTemplate(out, new TextBuffer(text(202)), new int[] {2, 5});
        assertEquals("2/5", out.toString());
        Engine engine = new Engine();
        TextBuffer money = new TextBuffer();
        engine.appendValue(1234567, money);
        assertEquals("$1,234,567", money.toString());
        TextBuffer time = new TextBuffer();
        // 83450 is read as milliseconds: 83 seconds shows as 1:23, and the remaining 450 ms as
        // .45.
        engine.appendNumber(83450, 0, time);
        assertEquals("1:23.45", time.toString());
        TextBuffer cells = new TextBuffer();
        engine.appendCell((byte) 2, 4, true, cells);
        // Two filled cells out of four are drawn, with the arrows added because the flag is true.
        assertEquals("> ##-- <", cells.toString());
    }

    @Test
    public void helpPagesPageForwardAndBackAndStopAtTheirEnds() throws Exception {
        FontData font = new FontData();
        String chars = " abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.,:!?/-0123456789";
        font.count = chars.length();
        font.chars = chars.toCharArray();
        font.height = 14;
        font.metrics = new short[font.count * 3];
        for (int i = 0; i < font.count; i++) {
            // The first of each glyph's three metrics is set to 6; the other two stay 0.
            font.metrics[i * 3] = 6;
        }
        Platform.setFont(font);
        Platform.graphics = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
        new Engine().setLanguage(0);
        RichTextView view = new RichTextView();
        // loadFont (which needs the running engine) leaves these null in emulated mode.
        java.lang.reflect.Field fontLayers = RichTextView.class.getDeclaredField("fontLayers");
        fontLayers.setAccessible(true);
        fontLayers.set(view, new Object[4]);
        view.resetLineOffsets();
        view.drawPage(10, 30, 230, 100, 20);
        assertFalse(view.canMovePage(-1));
        int pages = 1;
        // drawPage runs after each move, before canMovePage is asked again, so the page count
        // includes the last page.
        while (view.canMovePage(1)) {
            view.movePage(1);
            view.drawPage(10, 30, 230, 100, 20);
            pages++;
        }
        assertTrue(pages > 2);
        // Moving forward from the last page leaves the view on it, so the number reads n/n.
        view.movePage(1);
        TextBuffer number = view.formatPageNumber(new TextBuffer());
        assertEquals("Page " + pages + "/" + pages, number.toString());
        view.movePage(-1);
        assertTrue(view.canMovePage(1));
        // An empty text wraps to no lines, not to the page's.
        assertEquals(0, view.wrapText(new TextBuffer(""), 2, 220));
    }

    // The record as a new start of the program reads it.
    static byte[] restartedSettings() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("settings", false);
        // Opening with false does not create the store, so this throws if no settings were saved
        // yet.
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }
}
