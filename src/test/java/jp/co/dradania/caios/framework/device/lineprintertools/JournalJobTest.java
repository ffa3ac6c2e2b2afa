/*
 * Prints receipts through LinePrinter into FileJournal and reads them back, from the device
 * through a content resolver and from the SD card under Robolectric's shadows. Each printReceipt
 * call writes one record holding a header, user data and every printed line, and records under the
 * same file name pile up in order. Reading goes through JournalData, which holds the records of
 * one file and a current position that the move calls shift. The last test checks the integer
 * codes and false results for out-of-order open, close, delete and write, for bad names, and for a
 * card that is not mounted.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import jp.co.dradania.caios.framework.device.LinePrinter;
import standin.JournalProviderStandIn;

/** Job 13: the electronic journal. */
@RunWith(RobolectricTestRunner.class)
public class JournalJobTest {

    private ContentResolver resolver;

    @Before
    public void registerProvider() {
        Robolectric.setupContentProvider(JournalProviderStandIn.class, JournalProviderStandIn.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private void printReceipt(String name, String slip, String... lines) {
        FileJournal journal = new FileJournal(resolver, name);
        journal.setHeaderData(FileJournal.HEADERKEY_INVOICENUMBER, slip);
        // The empty second entry is dropped, so the record keeps only "clerk 7" as user data.
        journal.setUserData(Arrays.asList("clerk 7", ""));
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(journal));
        for (String line : lines) {
            assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal(line));
        }
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void receiptsPrintedIntoTheJournalAreReadBack() throws Exception {
        printReceipt("20261216", "0001", "COFFEE     3.00\r\n", "TOTAL      3.00\r\n");
        // One printNormal call with a CR LF inside and no line end at all still gives two body
        // lines.
        printReceipt("20261216", "0002", "TEA        2.50\r\nTOTAL      2.50");

        assertArrayEquals(new String[] { "20261216" }, FileJournal.getFileList(resolver));
        JournalData last = FileJournal.getLastData(resolver);
        // getLastData reads the newest file and starts at its last record; here there are two, one
        // per printReceipt.
        assertEquals(2, last.getCount());
        assertTrue(last.isLast());
        Map<String, String> header = last.getHeader();
        assertEquals("0002", header.get(FileJournal.HEADERKEY_INVOICENUMBER));
        // Headers the code adds itself, width 0 and the JIS multichar mode, sit next to the
        // invoice number the caller gave.
        assertEquals("0", header.get(FileJournal.HEADERKEY_AUTO_WIDTH));
        assertEquals("MULTICHARMODE_JIS", header.get(FileJournal.HEADERKEY_AUTO_MULTICHARMODE));
        assertEquals(Arrays.asList("clerk 7"), last.getUserData());
        assertEquals(Arrays.asList("TEA        2.50", "TOTAL      2.50"), last.getBody());
        assertTrue(last.moveToPrevious());
        assertTrue(last.isFirst());
        assertEquals(Arrays.asList("COFFEE     3.00", "TOTAL      3.00"), last.getBody());
        // Moving before the first record fails, and getBody is then empty until move(2) succeeds.
        assertFalse(last.moveToPrevious());
        assertEquals(0, last.getBody().size());
        assertTrue(last.move(2));

        FileJournal journal = new FileJournal(resolver, "20261216");
        String file = read(journal.getInputStream());
        // Each record is an S line, then H header lines with the caller's key first, U user lines,
        // B body lines and an E line.
        assertTrue(file.startsWith("S\nHINVOICENUMBER=0001\nH_MULTICHARMODE=MULTICHARMODE_JIS\nH_WIDTH=0\nUclerk 7\n"
                + "BCOFFEE     3.00\nBTOTAL      3.00\nE\nS\n"));
        assertEquals(file, new String(journal.readAll().getRawData(), StandardCharsets.UTF_8));
        // delete gives 100 when a file was removed and 101 when there is none. After that the
        // input stream is null and getLastData finds no records.
        assertEquals(100, journal.delete());
        assertEquals(0, FileJournal.getFileList(resolver).length);
        assertEquals(101, journal.delete());
        assertNull(journal.getInputStream());
        assertEquals(0, FileJournal.getLastData(resolver).getCount());
    }

    @Test
    public void journalsGoToTheSdCardAndBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(sd, 1000, 1000, 1000);
        printReceipt("20261215", "0001", "OLD SALE\r\n");
        assertTrue(FileJournal.copySd(resolver, "20261215"));
        // Copying the same file a second time keeps the earlier copy as ej/log_20261215.txt.bak
        // beside the new one.
        assertTrue(FileJournal.copySd(resolver, "20261215"));
        File copy = new File(sd, "ej/log_20261215.txt");
        assertTrue(copy.isFile());
        assertTrue(new File(sd, "ej/log_20261215.txt.bak").isFile());

        printReceipt("20261216", "0002", "DEVICE SALE\r\n");
        JournalData sdData = new JournalData("20261216",
                "S\nHINVOICENUMBER=9999\nBSD SALE\nE\n".getBytes(StandardCharsets.UTF_8));
        // writeSd puts the JournalData straight on the card, so the card's 20261216 now differs
        // from the device's 20261216.
        assertTrue(FileJournal.writeSd(sdData));
        assertArrayEquals(new String[] { "20261215", "20261216" }, FileJournal.getFileListSd(resolver));
        // getLastData reads the device, not the card, so it sees DEVICE SALE.
        JournalData last = FileJournal.getLastData(resolver);
        assertEquals(Arrays.asList("DEVICE SALE"), last.getBody());

        FileJournal onCard = new FileJournal(resolver, "20261216");
        // setSdMode makes this FileJournal read the card copy, and delete in SD mode gives 101.
        onCard.setSdMode();
        assertEquals(Arrays.asList("SD SALE"), onCard.readAll().getBody());
        assertEquals(101, onCard.delete());

        JournalData shopData = new JournalData("20261217", "S\nBSHOP SALE\nE\n".getBytes(StandardCharsets.UTF_8));
        // DeviceJournal takes a file prefix, an extension and a folder name, and reads back
        // through the same three.
        assertTrue(DeviceJournal.writeSd(shopData, "p_", "dat", "shop2"));
        assertEquals(Arrays.asList("SHOP SALE"), DeviceJournal.getLastData(resolver, "p_", "dat", "shop2").getBody());
    }

    @Test
    public void journalMistakesGiveTheCodesOwnErrors() throws Exception {
        // A name with dots is refused, so LinePrinter.open fails.
        assertEquals(LinePrinter.RESULT_ERROR, new LinePrinter().open(new FileJournal(resolver, "2026.12.16")));
        FileJournal journal = new FileJournal(resolver, "20261216");
        // close before open gives 102. While the journal is open, a second open and a delete each
        // give 101, and readAll finds no records.
        assertEquals(102, journal.close());
        assertEquals(100, journal.open());
        assertEquals(101, journal.open());
        assertEquals(101, journal.delete());
        assertEquals(0, journal.readAll().getCount());
        assertEquals(100, journal.close());
        try {
            // After close the journal has no open file, so write throws IOException.
            journal.write(new byte[] { 'A' });
            throw new AssertionError("write after close");
        } catch (IOException expected) {
            // not open
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the card mounted, writeSd still refuses the data read from a file that was never
        // written, and copySd refuses a dotted name.
        assertFalse(FileJournal.writeSd(new FileJournal(resolver, "20270598").readAll()));
        assertFalse(FileJournal.copySd(resolver, "2027.05.01"));
        // Once the card is removed every SD call fails: copy and write give false, the card list
        // is empty, and an SD-mode input stream is null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(FileJournal.copySd(resolver, "20261216"));
        assertFalse(FileJournal.writeSd(journal.readAll()));
        assertEquals(0, FileJournal.getFileListSd(resolver).length);
        journal.setSdMode();
        assertNull(journal.getInputStream());

        // The blank line is skipped and a record with no E line still counts, so two records are
        // read and the body of the first is just A.
        JournalData emptyLine = new JournalData("20261218", "S\nBA\n\nS\nBB\nE\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(2, emptyLine.getCount());
        assertEquals(Arrays.asList("A"), emptyLine.getBody());
    }
}
