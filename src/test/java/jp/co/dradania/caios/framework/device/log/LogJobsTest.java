/*
 * Writes to the operation log through OperationLog and DeviceLogStream, reads it back through the
 * provider registered before each test, and checks the line format LogFormat builds. The provider
 * instance is kept so a test can shrink its work file limit and spread the writes over more than
 * one file. The format tests match text with regular expressions because the time stamp changes
 * from run to run.
 */
package jp.co.dradania.caios.framework.device.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.OperationLogProviderStandIn;

/** Jobs 15 and 16: the operation log and the log line format. */
@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {

    private ContentResolver resolver;
    private OperationLogProviderStandIn provider;

    @Before
    public void registerProvider() {
        provider = Robolectric.setupContentProvider(OperationLogProviderStandIn.class,
                OperationLogProviderStandIn.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void operationLogIsReadBackInOrderAcrossItsFiles() throws Exception {
        // The first 11-byte line already passes a limit of 10 bytes, so later writes land in other
        // files. getInputStream still returns all 28 bytes in write order.
        provider.workFileLimit = 10;
        byte[] binary = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
        assertTrue(OperationLog.write(resolver, "first line"));
        assertTrue(DeviceLogStream.write(resolver, "operation", binary));
        assertTrue(OperationLog.write(resolver, "last"));

        // OperationLog.write adds a newline after its text, giving 11 and 5 bytes, while
        // DeviceLogStream.write stores the 12 binary bytes as they are.
        byte[] expected = new byte[11 + 12 + 5];
        System.arraycopy("first line\n".getBytes(StandardCharsets.UTF_8), 0, expected, 0, 11);
        System.arraycopy(binary, 0, expected, 11, 12);
        System.arraycopy("last\n".getBytes(StandardCharsets.UTF_8), 0, expected, 23, 5);
        try (InputStream all = OperationLog.getInputStream(resolver)) {
            assertEquals(expected.length, all.available());
            assertArrayEquals(expected, all.readAllBytes());
        }
        try (InputStream work = OperationLog.workFileOpen(resolver)) {
            // workFileOpen gives only the file now being written, which holds just the last line.
            assertArrayEquals("last\n".getBytes(StandardCharsets.UTF_8), work.readAllBytes());
        }

        // After deleteAll the combined stream is empty and there is no work file to open.
        OperationLog.deleteAll(resolver);
        try (InputStream all = OperationLog.getInputStream(resolver)) {
            assertEquals(0, all.available());
            assertEquals(-1, all.read());
        }
        assertNull(OperationLog.workFileOpen(resolver));
    }

    @Test
    public void logLineCarriesTimeTagAndText() {
        String line = LogFormat.simple("Drawer", "opened");
        // A line is the time to the millisecond and the tag inside brackets, then a space and the
        // text. A null tag and null text give empty strings.
        assertTrue(line, line.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} - Drawer\\] opened"));
        String empty = LogFormat.simple(null, null);
        assertTrue(empty, empty.matches("\\[[-0-9 :.]{23} - \\] "));
    }

    @Test
    public void stackTraceStartsAtItsCaller() {
        String trace = LogFormat.stackTrace();
        // The trace starts at the method that called stackTrace, not inside LogFormat.
        assertTrue(trace, trace.startsWith(getClass().getName() + ".stackTraceStartsAtItsCaller("));
        assertTrue(trace.contains("\n"));
    }
}
