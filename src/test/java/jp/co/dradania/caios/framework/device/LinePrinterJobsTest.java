package jp.co.dradania.caios.framework.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import jp.co.dradania.caios.framework.device.lineprintertools.BuildinEx840;
import jp.co.dradania.caios.framework.device.lineprintertools.LanUp400;
import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase;
import jp.co.dradania.caios.framework.device.lineprintertools.SerialUp400;
import standin.EscPosPrinterStandIn;
import standin.LanPrinterStandIn;

/** Jobs 10-12: LinePrinter on the built-in, a serial and a LAN receipt printer. */
public class LinePrinterJobsTest extends DaemonTestBase {

    private static final String ESC = "\u001b";

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    private static Bitmap black(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @Test
    public void builtinPrinterPrintsTextCutsLogosAndBarcodes() {
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(new BuildinEx840()));
        assertEquals(1, daemon.bufferClears);
        String barcode = "s104h50w2a-2t-13d4901234567894e";
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal("COFFEE  3.00\r\nTOTAL   3.00\r\n" + ESC + "|fP"
                + ESC + "|P" + ESC + "|tL" + ESC + "|2B" + ESC + "|" + barcode.length() + "R" + barcode + ESC + "|3E" + ESC + "E\u0001"
                + "THANK YOU"));
        assertArrayEquals(new int[] { 1, 1, 3 }, daemon.powerDefault);
        byte[] printed = bytes(0x1D, "L", 0, 0, "COFFEE  3.00\nTOTAL   3.00\n", 0x1B, "d", 4, 0x1C, "p", 2, 0,
                0x1D, "k", "C", 13, "4901234567894", 0x1B, "E", 1);
        assertArrayEquals(printed, daemon.paper.toByteArray());

        assertEquals(LinePrinter.RESULT_SUCCESS, printer.setBitmap(new Bitmap[] { black(16, 8), black(8, 8) }));
        assertEquals(1, daemon.graphics.size());
        byte[] image = new byte[24];
        Arrays.fill(image, (byte) 0xFF);
        assertArrayEquals(image, daemon.graphics.get(0));

        daemon.paperEnd = true;
        assertEquals(LinePrinter.RESULT_OVERHEAT, printer.getStatus());
        daemon.paperEnd = false;
        daemon.coverOpen = true;
        assertEquals(LinePrinter.RESULT_VPERROR, printer.getStatus());
        daemon.coverOpen = false;
        daemon.headHot = true;
        assertEquals(LinePrinter.RESULT_PAPEREMPTY, printer.getStatus());
        daemon.headHot = false;

        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
        assertArrayEquals(bytes(new String(printed, StandardCharsets.ISO_8859_1), "THANK YOU\n", 0x1B, 0x0C),
                daemon.paper.toByteArray());
    }

    @Test
    public void builtinPrinterPrintsAgainOnceAnErrorHasCleared() {
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(new BuildinEx840()));
        daemon.paperEnd = true;
        assertEquals(LinePrinter.RESULT_OVERHEAT, printer.printNormal("FIRST\r\n"));
        daemon.paperEnd = false;
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal("L1\r\nL2\r\n"));
        assertArrayEquals(bytes(0x1D, "L", 0, 0, "L1\nL2\n"), daemon.paper.toByteArray());

        daemon.paperEnd = true;
        assertEquals(LinePrinter.RESULT_OVERHEAT, printer.printNormal("L3\r\n"));
        daemon.paperEnd = false;
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal("L4\r\nL5\r\n"));
        assertArrayEquals(bytes(0x1D, "L", 0, 0, "L1\nL2\nL3\nL4\nL5\n"), daemon.paper.toByteArray());
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
    }

    @Test
    public void serialPrinterGetsItsSettingsThenTheText() {
        EscPosPrinterStandIn device = new EscPosPrinterStandIn("TEST PRINTER", SerialCom.SERIAL_BOUDRATE_19200);
        daemon.plug(2, device);
        SerialUp400 up400 = new SerialUp400(SerialUp400.Port.PORT_COM2, SerialUp400.BaudRate.BAUDRATE_19200,
                SerialUp400.BitLen.BITLEN_8, SerialUp400.ParityBit.PARITYBIT_NON, SerialUp400.StopBit.STOPBIT_1,
                SerialUp400.FlowCntl.FLOWCNTL_NON);
        up400.setCharacterSet(LinePrinterDeviceBase.CHARACTERSET_FRANCE);
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(up400));
        assertArrayEquals(bytes(0x1B, "@", 0x1D, "a", 0), device.paper.toByteArray());
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.setBitmap(1, black(16, 8)));
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal("SALE 1.00\r\n" + ESC + "|1B"));
        assertEquals(1, device.characterSet);
        byte[] image = new byte[16];
        Arrays.fill(image, (byte) 0xFF);
        assertArrayEquals(bytes(0x1B, "@", 0x1D, "a", 0, 0x1B, "R", 1, 0x1B, "t", 0, "SALE 1.00\r\n",
                0x1D, "v00", 2, 0, 8, 0, new String(image, StandardCharsets.ISO_8859_1)), device.paper.toByteArray());

        assertEquals(LinePrinter.RESULT_SUCCESS, printer.getStatus());
        device.paperEnd = true;
        assertEquals(LinePrinter.RESULT_PAPEREMPTY, printer.getStatus());
        device.paperEnd = false;
        device.cutterError = true;
        assertEquals(LinePrinter.RESULT_CUTTERERR, printer.getStatus());
        device.cutterError = false;
        device.online = false;
        assertEquals(LinePrinter.RESULT_OFFLINE, printer.getStatus());
        device.online = true;
        device.coverOpen = true;
        assertEquals(LinePrinter.RESULT_OFFLINE, printer.getStatus());
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
        assertEquals(0, daemon.port(2).control);
    }

    @Test
    public void lanPrinterGetsItsSettingsThenTheTextWhileOnline() throws Exception {
        LanPrinterStandIn lan = new LanPrinterStandIn(new EscPosPrinterStandIn("TEST PRINTER", 0));
        try {
            LanUp400 up400 = new LanUp400(InetAddress.getLoopbackAddress(), lan.port());
            up400.setPageMode(LinePrinterDeviceBase.PAGEMODE_PC858);
            LinePrinter printer = new LinePrinter();
            assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(up400));
            assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal("CAF\u00c9 \u20ac2\r\n"));
            // the printer answers a status query only after what was sent before it has been taken in
            assertEquals(LinePrinter.RESULT_SUCCESS, printer.getStatus());
            assertEquals(19, lan.printer.codeTable);
            assertArrayEquals(bytes(0x1B, "@", 0x1D, "a", 0, 0x1B, "R", 0, 0x1B, "t", 19, "CAF", 0x90, " ", 0xD5,
                    "2\r\n"), lan.printer.paper.toByteArray());

            lan.printer.coverOpen = true;
            assertEquals(LinePrinter.RESULT_OFFLINE, printer.printNormal("MORE\r\n"));
            lan.printer.coverOpen = false;
            lan.printer.paperEnd = true;
            assertEquals(LinePrinter.RESULT_PAPEREMPTY, printer.getStatus());
            lan.printer.paperEnd = false;
            assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
        } finally {
            lan.stop();
        }
    }

    @Test
    public void printerMisusesGiveTheCodesOwnResults() {
        LinePrinter printer = new LinePrinter();
        assertEquals(LinePrinter.RESULT_UNOPENED, printer.printNormal("TEXT\r\n"));
        assertEquals(LinePrinter.RESULT_UNOPENED, printer.getStatus());
        assertEquals(LinePrinter.RESULT_UNOPENED, printer.close());
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.open(new BuildinEx840()));
        assertEquals(LinePrinter.RESULT_ERROR, printer.open(new BuildinEx840()));
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal(""));
        assertEquals(0, daemon.paper.size());
        assertEquals(LinePrinter.RESULT_ERROR, printer.printNormal((String) null));
        printer.cancel();
        assertEquals(LinePrinter.RESULT_CANCEL, printer.printNormal("FIRST\r\n"));
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.printNormal("SECOND\r\n"));
        assertEquals(LinePrinter.RESULT_SUCCESS, printer.close());
        assertEquals(LinePrinter.RESULT_UNOPENED, printer.close());
        assertArrayEquals(bytes(0x1D, "L", 0, 0, "SECOND\n", 0x1B, 0x0C), daemon.paper.toByteArray());

        daemon.coverOpen = true;
        assertEquals(LinePrinter.RESULT_VPERROR, printer.open(new BuildinEx840()));
        assertEquals(LinePrinter.RESULT_UNOPENED, printer.printNormal("TEXT\r\n"));

        // a rate the port can't take: the port is let go again
        assertEquals(LinePrinter.RESULT_ERROR, printer.open(new SerialUp400(SerialUp400.Port.PORT_COM2,
                SerialUp400.BaudRate.BAUDRATE_38400, SerialUp400.BitLen.BITLEN_8, SerialUp400.ParityBit.PARITYBIT_NON,
                SerialUp400.StopBit.STOPBIT_1, SerialUp400.FlowCntl.FLOWCNTL_NON)));
        assertFalse(daemon.held(2));
    }
}
