/*
 * Stand-in for an ESC/POS receipt printer, a device that is plugged into a COM port of the device
 * daemon stand-in or served over TCP by LanPrinterStandIn. It keeps what it is sent to print, and
 * ESC @ resets its modes. DLE EOT n (n = 1..4) gets one status byte as ESC/POS defines those
 * replies, built from states a test sets. GS I C gets the model name it was made with, as "_",
 * the name, then NUL.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class EscPosPrinterStandIn implements DeviceDaemonStandIn.SerialDevice {

    private static final int ESC = 0x1B, GS = 0x1D, DLE = 0x10, EOT = 0x04;

    private final String mModel;
    private final int mBaudRate;
    /** the start of a command that the next write completes */
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();

    /** everything but the status and name queries, in the order received */
    public final ByteArrayOutputStream paper = new ByteArrayOutputStream();
    public boolean online = true, coverOpen, paperEnd, paperNearEnd, cutterError;
    /** ESC R and ESC t as last set; ESC @ sets both back to 0 */
    public int characterSet, codeTable;
    public int modelQueries;

    /** @param baudRate the SerialCom rate code it runs at on a COM port */
    public EscPosPrinterStandIn(String model, int baudRate) {
        mModel = model;
        mBaudRate = baudRate;
    }

    @Override
    public int baudRate() {
        return mBaudRate;
    }

    @Override
    public synchronized byte[] receive(byte[] data) {
        mPending.writeBytes(data);
        byte[] in = mPending.toByteArray();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int b = in[i] & 0xFF;
            if (b == DLE || b == GS || b == ESC) {
                if (in.length - i < 2) {
                    break;
                }
                int c = in[i + 1] & 0xFF;
                boolean query = (b == DLE && c == EOT) || (b == GS && c == 'I');
                boolean mode = b == ESC && (c == 'R' || c == 't');
                if (query || mode) {
                    if (in.length - i < 3) {
                        break;
                    }
                    int n = in[i + 2] & 0xFF;
                    if (query) {
                        answer(b, n, reply);
                    } else {
                        paper.write(in, i, 3);
                        if (c == 'R') {
                            characterSet = n;
                        } else {
                            codeTable = n;
                        }
                    }
                    i += 3;
                    continue;
                }
                if (b == ESC && c == '@') {
                    characterSet = 0;
                    codeTable = 0;
                }
            }
            paper.write(b);
            i++;
        }
        mPending.reset();
        mPending.write(in, i, in.length - i);
        return reply.toByteArray();
    }

    private void answer(int command, int n, ByteArrayOutputStream reply) {
        if (command == GS) {
            if (n == 'C') {
                modelQueries++;
                reply.write('_');
                reply.writeBytes(mModel.getBytes(StandardCharsets.US_ASCII));
                reply.write(0);
            }
            return;
        }
        boolean offline = !online || coverOpen || paperEnd || cutterError;
        switch (n) {
        case 1: // printer: offline
            reply.write(0x12 | (offline ? 0x08 : 0));
            break;
        case 2: // offline cause: cover open, stopped at paper end, error
            reply.write(0x12 | (coverOpen ? 0x04 : 0) | (paperEnd ? 0x20 : 0) | (cutterError ? 0x40 : 0));
            break;
        case 3: // error cause: autocutter
            reply.write(0x12 | (cutterError ? 0x08 : 0));
            break;
        case 4: // roll paper: near end, end
            reply.write(0x12 | (paperNearEnd ? 0x0C : 0) | (paperEnd ? 0x60 : 0));
            break;
        default:
            break;
        }
    }
}
