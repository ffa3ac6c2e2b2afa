/*
 * Prints through LinePrinter into FileDummy targets instead of a printer and reads back what
 * landed: an app file opened by name, a caller's stream, and the device log behind a content
 * resolver. The print helper runs the full open, printNormal, getStatus, close sequence each time.
 * The operation log provider is registered before every test so that the resolver target has
 * somewhere to write. The second test checks the raw FileDummy codes when open and close come out
 * of order.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.dradania.caios.framework.device.LinePrinter;
import jp.co.dradania.caios.framework.device.log.DeviceLogStream;
import standin.OperationLogProviderStandIn;

/** Job 14: printing into a file, a stream or the device log instead of a printer. */
@RunWith(RobolectricTestRunner.class)
public class DummyPrinterJobTest {

    private Context context;

    @Before
    public void registerProvider() {
        Robolectric.setupContentProvider(OperationLogProviderStandIn.class, OperationLogProviderStandIn.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
    }

    private static void print(LinePrinterDeviceBase device, String text) {
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(device));
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal(text));
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.getStatus());
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void printsIntoAnAppFileAStreamOrTheDeviceLog() throws Exception {
        print(new FileDummy(context, "receipt.txt"), "HELLO\r\nWORLD");
        // A second FileDummy on the same name appends instead of overwriting, and CR LF line ends
        // come out as LF, giving three lines.
        print(new FileDummy(context, "receipt.txt"), "AGAIN\r\n");
        assertEquals("HELLO\nWORLD\nAGAIN\n", read(context.openFileInput("receipt.txt")));

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        FileDummy traced = new FileDummy(stream);
        // With ConvertDummy, escape sequences are written out as readable text lines instead of
        // control bytes. The |2C sequence becomes "ESC 2C [][2]", and |fP becomes a feed of one
        // line followed by a cut at 100.
        traced.setConverter(new ConvertDummy());
        print(traced, "AB\u001b|2CCD\r\n\u001b|fP");
        assertEquals("AB\r\nESC 2C [][2]\r\nCD\r\nESC feedLines(1)\r\nESC cutPaper(100)\r\n",
                stream.toString(StandardCharsets.UTF_8.name()));

        ContentResolver resolver = context.getContentResolver();
        // In resolver mode the text goes into the printdummy device log, between lines that mark
        // the Open, GetStatus and Close calls print makes.
        print(new FileDummy(resolver), "SALE\r\n");
        assertEquals("=== LinePrinter Open ===\nSALE\n=== LinePrinter GetStatus ===\n=== LinePrinter Close ===\n",
                read(new DeviceLogStream(resolver, "printdummy")));
    }

    @Test
    public void fileModeWithoutAnOpenFileGivesTheCodesOwnErrors() {
        // Closing a FileDummy that was never opened gives 102, and LinePrinter.open fails on one
        // with no file name.
        assertEquals(102, new FileDummy(context, "never.txt").close());
        assertEquals(LinePrinter.RESULT_ERROR, new LinePrinter().open(new FileDummy(context, null)));
        FileDummy closed = new FileDummy(context, "once.txt");
        // Open and close give 100 on success, but opening the same object again after close gives
        // 101.
        assertEquals(100, closed.open());
        assertEquals(100, closed.close());
        assertEquals(101, closed.open());
    }
}
