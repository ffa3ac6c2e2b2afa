/*
 * Stand-in for a coin and bill changer, a device plugged into a COM port of the device daemon
 * stand-in at 9600 baud (the rate Changer.open connects at). It reads the STX ... ETX BCC frames
 * Changer sends. It answers with ACK, NAK (bad BCC, length or command), ETB (nothing in the
 * cassettes to pay out from), or with DLE STX, two header bytes, the data, ETX and the BCC, all
 * from its own state.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ChangerStandIn implements DeviceDaemonStandIn.SerialDevice {

    private static final int STX = 0x02, ETX = 0x03, ACK = 0x06, DLE = 0x10, NAK = 0x15, ETB = 0x17;

    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();

    public boolean counting;
    /** pieces put in while counting, per denomination */
    public final int[] counts = new int[10];
    /** the fourteen cassette fields */
    public final int[] cassettes = new int[14];
    /** the amount last asked to pay out, -1 before any */
    public int payment = -1;
    /** the two unit mode digits last set */
    public String unitMode = "";

    @Override
    public int baudRate() {
        return 3;
    }

    /** Money put in: counted only while counting is on. */
    public synchronized void put(int denomination, int pieces) {
        if (counting) {
            counts[denomination] += pieces;
        }
    }

    @Override
    public synchronized byte[] receive(byte[] data) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        mPending.writeBytes(data);
        byte[] in = mPending.toByteArray();
        int start = 0;
        while (true) {
            while (start < in.length && in[start] != STX) {
                start++;
            }
            int etx = start + 1;
            while (etx < in.length && in[etx] != ETX) {
                etx++;
            }
            if (etx + 1 >= in.length) {
                break;
            }
            byte bcc = 0;
            for (int i = start + 1; i <= etx; i++) {
                bcc ^= in[i];
            }
            byte[] frame = Arrays.copyOfRange(in, start, etx);
            if (bcc != in[etx + 1] || frame.length < 5 || frame[4] - '0' != frame.length - 5) {
                reply.write(NAK);
            } else {
                command(frame, reply);
            }
            start = etx + 2;
        }
        mPending.reset();
        mPending.write(in, start, in.length - start);
        return reply.toByteArray();
    }

    private void command(byte[] frame, ByteArrayOutputStream reply) {
        String params = new String(frame, 5, frame.length - 5, StandardCharsets.ISO_8859_1);
        StringBuilder text = new StringBuilder();
        switch (frame[2]) {
        case 0x48: // status
            text.append(counting ? '1' : '0').append(String.format("%-2s", unitMode).replace(' ', '0'));
            text.append(String.format("%05d", Math.max(payment, 0)));
            data(0x33, 0x33, text, 51, reply);
            return;
        case 0x46: // start counting
            Arrays.fill(counts, 0);
            counting = true;
            break;
        case 0x49: // end (>), cancel (=) or stop (<) counting
            if (params.charAt(1) == '=') {
                Arrays.fill(counts, 0);
            }
            counting = false;
            break;
        case 0x6f: // counts
            data(0x32, 0x33, digits(text, counts), 35, reply);
            return;
        case 0x21: // pay out
            if (Arrays.stream(cassettes).sum() == 0) {
                reply.write(ETB);
                return;
            }
            payment = Integer.parseInt(params);
            break;
        case 0x22: // cassettes
            data(0x34, 0x36, digits(text, cassettes), 70, reply);
            return;
        case 0x62: // unit mode
            unitMode = params;
            break;
        default:
            reply.write(NAK);
            return;
        }
        reply.write(ACK);
    }

    /** three digits a value */
    private static StringBuilder digits(StringBuilder text, int[] values) {
        for (int value : values) {
            text.append(String.format("%03d", Math.min(value, 999)));
        }
        return text;
    }

    /** DLE STX h1 h2 data ETX BCC, the data padded with '0' to its length */
    private static void data(int h1, int h2, StringBuilder text, int length, ByteArrayOutputStream reply) {
        while (text.length() < length) {
            text.append('0');
        }
        byte[] frame = ((char) h1 + "" + (char) h2 + text + (char) ETX).getBytes(StandardCharsets.ISO_8859_1);
        reply.write(DLE);
        reply.write(STX);
        byte bcc = 0;
        for (byte b : frame) {
            bcc ^= b;
        }
        reply.writeBytes(frame);
        reply.write(bcc);
    }
}
