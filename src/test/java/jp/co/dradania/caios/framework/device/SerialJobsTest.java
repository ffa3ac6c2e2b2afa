/*
 * Drives SerialCom and Changer against the test daemon from DaemonTestBase, with a changer device
 * plugged into COM3 before every test and a printer plugged into COM2 for the serial test. Each
 * test opens a device through the daemon and connects it before any data call, either with
 * SerialCom.connectCom or inside Changer.open. It closes the device at the end. The asserts check
 * both what the Java side returns and what the plugged device recorded. The error test walks the
 * same classes through calls made before open, bad arguments, refused frames, an unplugged device
 * and a refused connect, each with the integer code it expects.
 */
package jp.co.dradania.caios.framework.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;

import standin.ChangerStandIn;
import standin.EscPosPrinterStandIn;

/** Jobs 5 and 9: a serial port, and the coin changer behind one. */
public class SerialJobsTest extends DaemonTestBase {

    /**
     * Created anew for every test, since JUnit 4 makes a new test instance per method, so counts
     * and cassettes start at zero and payment at -1 each time.
     */
    private final ChangerStandIn changerDevice = new ChangerStandIn();

    @Before
    public void plugTheChanger() {
        // Every Changer.open below uses port 3, so the device must be on COM3 before the test body
        // runs.
        daemon.plug(3, changerDevice);
    }

    @Test
    public void serialPortTalksToThePrinterBehindIt() {
        daemon.splitReplies = true; // each reply is read whole, though it comes in two parts
        // The printer runs at the same 19200 rate that connectCom sets below; a device plugged at
        // another rate is given nothing the port writes.
        EscPosPrinterStandIn printer = new EscPosPrinterStandIn("TEST PRINTER", SerialCom.SERIAL_BOUDRATE_19200);
        daemon.plug(2, printer);
        SerialCom com = new SerialCom();
        assertEquals(0, com.open(SerialCom.SERIAL_TYPE_COM2, COMMON, null));
        assertTrue(com.connectCom(SerialCom.SERIAL_BOUDRATE_19200, SerialCom.SERIAL_BITLEN_8,
                SerialCom.SERIAL_PARITY_NON, SerialCom.SERIAL_STOP_1, SerialCom.SERIAL_FLOW_NON));
        assertEquals(0, com.setControl(SerialCom.SERIAL_IO_RTS));
        assertEquals(SerialCom.SERIAL_IO_RTS, com.getControl());
        // With only RTS set, no DSR comes back. Once DTR is raised too, the daemon adds DSR
        // because a device is plugged, so getControl reads DTR | RTS | DSR.
        assertEquals(0, com.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS));
        assertEquals(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS | SerialCom.SERIAL_IO_DSR, com.getControl());

        // The asserts below expect the printer to answer the first three bytes with the single
        // byte 0x12 and to print the trailing 'A'.
        byte[] query = { 0x10, 0x04, 0x01, 'A' };
        assertEquals(0, com.writeData(query, query.length));
        assertEquals(0, com.getEndStatus());
        byte[] reply = new byte[16];
        // readData returns how many bytes it read: one the first time, then zero once the reply is
        // drained.
        assertEquals(1, com.readData(reply));
        assertEquals(0x12, reply[0]);
        assertEquals(0, com.readData(reply));
        assertEquals("A", printer.paper.toString());

        byte[] status = new byte[6];
        // The sixth status byte is expected to be zero, since no line error was set on the port.
        assertEquals(0, com.getStatus(status));
        assertEquals(0, status[5]);
        assertTrue(com.disconnectCom());
        // After disconnectCom the port is no longer connected, so a write comes back as
        // DEVICE_STAT_SERIAL rather than an exception, and close still succeeds.
        assertEquals(DeviceCommon.DEVICE_STAT_SERIAL, com.writeData(query, query.length));
        assertEquals(0, com.close());

        // COM1 has a 1280-byte buffer and COM3 and COM6 have 256 each. A port type outside COM1 to
        // COM6, such as 7, gives 0.
        assertEquals(1280, SerialCom.getBufferSize(SerialCom.SERIAL_TYPE_COM1));
        assertEquals(256, SerialCom.getBufferSize(SerialCom.SERIAL_TYPE_COM3));
        assertEquals(256, SerialCom.getBufferSize(SerialCom.SERIAL_TYPE_COM6));
        assertEquals(0, SerialCom.getBufferSize(7));
    }

    @Test
    public void changerCountsPaysAndReportsItsCassettes() {
        Changer changer = new Changer();
        assertEquals(0, changer.open(3, COMMON, null));
        assertTrue(changer.checkConnect());
        byte[] status = new byte[Changer.CHANGER_LEN_STATUS];
        assertEquals(0, changer.getStatus(status));
        // The first status byte is '0' because the changer is not counting yet.
        assertEquals('0', status[0]);

        // CHANGER_COUNT_START turns counting on in the device, so the pieces put in next are
        // counted. CHANGER_COUNT_END turns counting off without clearing the counts.
        assertEquals(0, changer.setCountMode(Changer.CHANGER_COUNT_START));
        assertTrue(changerDevice.counting);
        changerDevice.put(0, 2);
        changerDevice.put(9, 15);
        assertEquals(0, changer.setCountMode(Changer.CHANGER_COUNT_END));
        assertFalse(changerDevice.counting);
        int[] counts = new int[Changer.CHANGER_LEN_COUNT_APL];
        // The int form gives one count per denomination, 2 at index 0 and 15 at index 9, and index
        // 11 carries the reject setting.
        assertEquals(0, changer.readCount(counts));
        assertEquals(2, counts[0]);
        assertEquals(15, counts[9]);
        assertEquals(Changer.CHANGER_REJECT_OFF, counts[11]);
        byte[] countText = new byte[Changer.CHANGER_LEN_COUNT];
        assertEquals(0, changer.readCount(countText));
        // The text form keeps three digits per denomination, so counts 2 and 0 read as "002000".
        assertEquals("002000", new String(countText, 0, 6, StandardCharsets.US_ASCII));

        // Only fields 0, 4 and 13 are filled. The int form read below adds fields 0 and 4 into
        // entry 0 (12 + 3 = 15) and puts field 13 at entry 9. The text form keeps each field as
        // three digits, so it starts "012000000000003".
        changerDevice.cassettes[0] = 12;
        changerDevice.cassettes[4] = 3;
        changerDevice.cassettes[13] = 40;
        // Both setPayment forms reach the device: the int 1234 and the text 00500 are recorded as
        // 1234 and 500. The cassettes were filled first because the device refuses a payout from
        // empty cassettes.
        assertEquals(0, changer.setPayment(1234));
        assertEquals(1234, changerDevice.payment);
        assertEquals(0, changer.setPayment("00500".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(500, changerDevice.payment);
        int[] cassettes = new int[Changer.CHANGER_LEN_CHANGER_APL];
        assertEquals(0, changer.readChanger(cassettes));
        assertEquals(15, cassettes[0]);
        assertEquals(40, cassettes[9]);
        byte[] cassetteText = new byte[Changer.CHANGER_LEN_CHANGER];
        assertEquals(0, changer.readChanger(cassetteText));
        assertEquals("012000000000003", new String(cassetteText, 0, 15, StandardCharsets.US_ASCII));

        // CHANGER_UNIT_POFF_COFF goes out to the device as the two digits "11".
        assertEquals(0, changer.setUnitMode(Changer.CHANGER_UNIT_POFF_COFF));
        assertEquals("11", changerDevice.unitMode);
        assertEquals(0, changer.close());
    }

    @Test
    public void serialAndChangerErrorsGiveTheCodesOwnValues() {
        Changer changer = new Changer();
        assertFalse(changer.checkConnect());
        // Before open every call gives -3, even getStatus with a 51-byte buffer that is accepted
        // once open, so the not-open check comes before the argument checks that give -1 further
        // down.
        assertEquals(-3, changer.getStatus(new byte[51]));
        assertEquals(-3, changer.setPayment(10));
        assertEquals(-3, changer.setLog(Changer.CHANGER_LOG_ON));
        assertEquals(-3, changer.close());
        assertEquals(-3, new SerialCom().writeData(new byte[1], 1));
        // Port type 7 is outside COM1 to COM6, so open refuses it with -1.
        assertEquals(-1, new SerialCom().open(7, COMMON, null));

        assertEquals(0, changer.open(3, COMMON, null));
        // Once open, these calls give -1 without sending anything: out-of-range modes, a 50-byte
        // status buffer, a payment equal to CHANGER_MAX_PAYMENT, and payment text with a
        // non-digit. The device's payment therefore stays at -1.
        assertEquals(-1, changer.setCountMode(9));
        assertEquals(-1, changer.setUnitMode(0));
        assertEquals(-1, changer.setLog(0));
        assertEquals(-1, changer.getStatus(new byte[50]));
        assertEquals(-1, changer.setPayment(Changer.CHANGER_MAX_PAYMENT));
        assertEquals(-1, changer.setPayment("12a45".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(-1, changerDevice.payment);
        // a unit mode the frame builder has no digits for goes out short, and the changer refuses it
        assertEquals(Changer.CHANGER_STAT_NAK, changer.sendChanger(Changer.CHANGER_CMD_SETUNITMODE, 9, null));
        // nothing in the cassettes to pay out from
        assertEquals(Changer.CHANGER_STAT_ETB, changer.setPayment(100));
        // With the device unplugged nothing answers, so checkConnect is false and getStatus ends
        // with DEVICE_STAT_TIMEOUT, while close still returns 0.
        daemon.plug(3, null);
        assertFalse(changer.checkConnect());
        assertEquals(DeviceCommon.DEVICE_STAT_TIMEOUT, changer.getStatus(new byte[51]));
        assertEquals(0, changer.close());

        SerialCom com = new SerialCom();
        assertEquals(0, com.open(SerialCom.SERIAL_TYPE_COM4, COMMON, null));
        // A failed connect leaves its code for getEndStatus, and the port stays open, so it still
        // needs close.
        assertFalse(com.connectCom(SerialCom.SERIAL_BOUDRATE_38400, SerialCom.SERIAL_BITLEN_8,
                SerialCom.SERIAL_PARITY_NON, SerialCom.SERIAL_STOP_1, SerialCom.SERIAL_FLOW_NON));
        assertEquals(DeviceCommon.DEVICE_STAT_SERIAL, com.getEndStatus());
        assertEquals(0, com.close());

        // a port that opens but won't connect is let go again
        daemon.port(3).connectRefused = true;
        assertEquals(-3, changer.open(3, COMMON, null));
        assertFalse(daemon.held(3));
    }
}
