/*
 * Checks the bytes that the line printer converters and the UP400 LAN device produce from text.
 * The printed helper feeds one string through printNormal and expects exactly one byte chunk back.
 * The converters are tested for their character encoding and for an ESC that starts no sequence.
 * The device is tested for the init bytes its character set and page mode produce, and for which
 * converter it hands out.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EncodingTest {

    private static byte[] printed(LinePrinterConvertBase converter, String text) {
        List<byte[]> out = converter.printNormal(new ArrayList<byte[]>(), text);
        assertEquals(1, out.size());
        return out.get(0);
    }

    @Test
    public void printerConvertersEncodeInCodePage858AndTheJournalInUtf8() {
        // Both printer converters give the same code page 858 bytes even though they are built
        // with ISO-8859-1, while ConvertJournal writes UTF-8.
        byte[] pc858 = { (byte) 0x82, (byte) 0xD5 };
        assertArrayEquals(pc858, printed(new ConvertUp400("ISO-8859-1"), "é€"));
        assertArrayEquals(pc858, printed(new ConvertEx840("ISO-8859-1"), "é€"));
        assertArrayEquals("é€".getBytes(StandardCharsets.UTF_8), printed(new ConvertJournal(), "é€"));
    }

    @Test
    public void convertersKeepAnEscThatStartsNoSequenceAndTheTextAfterIt() {
        byte[] text = { 'A', 0x1B, 'B' };
        assertArrayEquals(text, printed(new ConvertUp400("ISO-8859-1"), "A\u001bB"));
        assertArrayEquals(text, printed(new ConvertEx840("ISO-8859-1"), "A\u001bB"));
        assertArrayEquals(text, printed(new ConvertJournal(), "A\u001bB"));
        // ConvertDummy instead ends each piece with CR LF, so the lone ESC starts a line of its
        // own.
        assertArrayEquals("A\r\n\u001bB\r\n".getBytes(StandardCharsets.UTF_8), printed(new ConvertDummy(), "A\u001bB"));
    }

    @Test
    public void up400DeviceSendsItsCharacterSetAndPageModeAndMakesItsConverter() throws Exception {
        LanUp400 device = new LanUp400(InetAddress.getLoopbackAddress(), 9100);
        // initCmd is ESC R and then ESC t, each with one argument byte. The defaults send 0 and 0,
        // and France with PC858 turns them into 1 and 19.
        assertArrayEquals(new byte[] { 0x1B, 'R', 0, 0x1B, 't', 0 }, device.initCmd());
        assertTrue(device.setCharacterSet(LinePrinterDeviceBase.CHARACTERSET_FRANCE));
        assertTrue(device.setPageMode(LinePrinterDeviceBase.PAGEMODE_PC858));
        assertArrayEquals(new byte[] { 0x1B, 'R', 1, 0x1B, 't', 19 }, device.initCmd());

        assertTrue(device.getConverter() instanceof ConvertUp400);
        // Once the multichar mode is Shift JIS, the converter the device returns encodes Japanese
        // text in Shift_JIS.
        assertTrue(device.setMulticharMode(LinePrinterDeviceBase.MULTICHARMODE_SHIFTJIS));
        assertArrayEquals("領収書".getBytes("Shift_JIS"), printed(device.getConverter(), "領収書"));
        ConvertJournal journal = new ConvertJournal();
        // setConverter replaces the device's own converter, and getConverter then returns that
        // same object.
        device.setConverter(journal);
        assertSame(journal, device.getConverter());
    }
}
