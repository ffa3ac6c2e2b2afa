/*
 * Probes serial ports for a supported printer by trying each pair of port number and line-speed
 * code held in two sets. It returns one PrinterInfo for each pair where a printer replies with one
 * of two expected model names. For each pair, search() opens and connects a fresh SerialCom,
 * raises DTR and RTS and sends an initialize sequence. It then sends a status query and a name
 * query, checks the device status after each step, and releases the port before moving to the next
 * pair. cancel() may be called from another thread; the volatile flag it sets is read only between
 * pairs, so a probe already under way runs to its end.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.co.dradania.caios.framework.device.DeviceCommon;
import jp.co.dradania.caios.framework.device.SerialCom;

/**
 * The class that implements the function retrieving information of printer
 * connected to Serial communication port.
 */
public class SerialPrinterInfo {
    /** Control Code:ESC */
    private static final byte ESC = 0x1B;

    /** Control Code:GS */
    private static final byte GS = 0x1D;

    /** Control Code:DEL */
    private static final byte DEL = 0x10;

    /** Control Code:EOT */
    private static final byte EOT = 0x04;

    /** flag to cancel search process */
    private volatile boolean mIsCancel = false;

    /** HashSet to settining COM port to open. */
    private HashSet<Integer> mPort = new HashSet<Integer>();

    /** HashSet to settining BaudRate. */
    private HashSet<Integer> mBaudRate;

    /**
     * default constructor.
     */
    public SerialPrinterInfo() {
        // Ports 1 to 6 are exactly the values the port switch in search() maps to a PrinterInfo
        // port, so every entry here gets one.
        mPort.add(1);
        mPort.add(2);
        mPort.add(3);
        mPort.add(4);
        mPort.add(5);
        mPort.add(6);

        // These are speed codes passed straight to connectCom, not bit rates; search() maps 2, 3,
        // 4 and 130 to 4800, 9600, 19200 and 38400, and SerialUp400.BaudRate carries the same
        // codes for the same rates.
        mBaudRate = new HashSet<Integer>();
        mBaudRate.add(2);
        mBaudRate.add(3);
        mBaudRate.add(4);
        mBaudRate.add(130);
    }

    /**
     * Retrieving information of printer connected to the serial communication
     * port.
     *
     * @return List containing PrinterInfo
     */
    public List<PrinterInfo> search() {
        // With six ports and four codes, at most 24 pairs are tried, and each pair adds at most
        // one entry; the list stays empty when nothing answers.
        ArrayList<PrinterInfo> response = new ArrayList<>();

        SerialCom com;

        // Initialize command followed by GS 0x61 0x00; SerialUp400.openInit sends the same five
        // bytes when it opens a port.
        byte[] initCmd = {
                ESC,
                0x40, // Initial Command
                        GS, 0x61,
                        0x00,
        };
        // The one-byte reply to this query is later tested for bits 0x02 and 0x10;
        // SerialUp400.getPrinterStatus sends the same three bytes.
        byte[] getStatusCmd = {
                DEL, EOT,
                0x01 // Printer status retrieve command
        };
        // The reply lands in the shared 128-byte buffer and is compared, after trim, with the two
        // model names.
        byte[] getPrinterIdCmd = {
                GS,
                0x49,
                0x43 // Printer Name retrieve command
        };

        // HashSet gives no defined order, so neither the order in which pairs are tried nor the
        // order of results is fixed; each port is tried at all four codes before the next port.
        for (Integer port : mPort) {
            for (Integer baudRate : mBaudRate) {
                // Read once per pair before the port is opened; results found so far are returned
                // as they stand.
                if (mIsCancel) {
                    // The cancel is used up, so a later search runs again.
                    mIsCancel = false;
                    return response;
                }

                // A new SerialCom is made for each pair through getDeviceInstance, which a
                // subclass can override to supply its own.
                com = getDeviceInstance();

                // open serial communication
                int ret = com.open(port, DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
                // Open failed, so nothing is held and the pair is skipped without close().
                if (ret != 0) {
                    continue;
                }
                // 8 bit, no parity
                boolean connectRet = com.connectCom(baudRate,
                        8, 0,
                        0, 0);
                // Connect failed after a successful open, so only close() is needed; from here on,
                // each failure calls disconnectCom() and then close() before the next pair.
                if (!connectRet) {
                     com.close();
                    continue;
                }

                // set control signals
                ret = com.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS);
                if (ret != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                }

                // send initialize command to printer device
                ret = com.writeData(initCmd, initCmd.length);
                if (ret != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                }
                // Pause 100 ms so the printer can act on the initialize command before its output
                // is drained.
                wait(100);

                // clear buffer
                byte[] buffer = new byte[128];
                // Whatever the printer has sent is read and discarded; only a negative return
                // aborts the pair.
                int readLen = com.readData(buffer);
                if (readLen < 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                }

                // device status check
                byte[] status = {
                        0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
                // getStatus fills six bytes, and a pair goes on only when the call returns 0 and
                // the sixth byte is 0; this check repeats after each later step.
                ret = com.getStatus(status);
                if (ret != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                } else if (status[5] != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                }

                // send printer status query command
                ret = com.writeData(getStatusCmd, getStatusCmd.length);
                if (ret != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                }
                wait(100);

                // device status check
                status = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                ret = com.getStatus(status);
                if (ret != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                } else if (status[5] != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                } else {
                    // The status query must yield exactly one byte; a read of 0 bytes or of more
                    // than one rejects the pair.
                    readLen = com.readData(buffer);
                    if (readLen != 1) {
                        com.disconnectCom();
                         com.close();
                        continue;
                    }
                }

                // device status check
                status = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                // The byte tested below is buffer[0] from the status reply: for example, 0x16
                // gives 0x16 & 0x12 = 0x12 and the probe goes on, while 0x10 gives 0x10 and the
                // pair is dropped.
                ret = com.getStatus(status);
                if (ret != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                } else if (status[5] != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                } else {
                    // both bits 0x02 and 0x10 must be set in the status reply
                    if ((buffer[0]
                            & 0x12) != 0x12) {
                        com.disconnectCom();
                         com.close();
                        continue;
                    }
                }

                // send retrive printer name command
                ret = com.writeData(getPrinterIdCmd, getPrinterIdCmd.length);
                if (ret != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                }
                // The name query gets 300 ms, three times the other pauses; a pair that gets this
                // far sleeps 500 ms in all, so 24 such pairs add about 12 seconds.
                wait(300);

                // device status check
                status = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                ret = com.getStatus(status);
                if (ret != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                } else if (status[5] != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                } else {
                    readLen = com.readData(buffer);
                    // Any non-empty reply passes here; its length is not kept, and only the name
                    // comparison below decides whether the pair counts.
                    if (readLen < 1) {
                        com.disconnectCom();
                        com.close();
                        continue;
                    }
                }

                // device status check
                status = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                ret = com.getStatus(status);
                if (ret != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                } else if (status[5] != 0) {
                    com.disconnectCom();
                     com.close();
                    continue;
                }

                // printer name extract
                String devModel = new String(buffer);

                // Line settings are fixed at 8 data bits, no parity, one stop bit and no flow
                // control, matching the connectCom(baudRate, 8, 0, 0, 0) call above.
                PrinterInfo printerInfo = new PrinterInfo();
                printerInfo.setConnectType(PrinterInfo.ConnectType.CONNECTTYPE_COM);

                // Every value in mPort is 1 to 6, so exactly one case matches.
                switch (port) {
                case 1:
                    printerInfo.setPort(PrinterInfo.Port.PORT_COM1);
                    break;
                case 2:
                    printerInfo.setPort(PrinterInfo.Port.PORT_COM2);
                    break;
                case 3:
                    printerInfo.setPort(PrinterInfo.Port.PORT_COM3);
                    break;
                case 4:
                    printerInfo.setPort(PrinterInfo.Port.PORT_COM4);
                    break;
                case 5:
                    printerInfo.setPort(PrinterInfo.Port.PORT_COM5);
                    break;
                case 6:
                    printerInfo.setPort(PrinterInfo.Port.PORT_COM6);
                    break;
                }
                // Each speed code is mapped back to its rate; for example, code 130 gives
                // BAUDRATE_38400.
                switch (baudRate) {
                case 2:
                    printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_4800);
                    break;
                case 3:
                    printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_9600);
                    break;
                case 4:
                    printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_19200);
                    break;
                case 130:
                    printerInfo.setBaudRate(PrinterInfo.BaudRate.BAUDRATE_38400);
                    break;
                }
                printerInfo.setBitLen(PrinterInfo.BitLen.BITLEN_8);
                printerInfo.setParityBit(PrinterInfo.ParityBit.PARITYBIT_NON);
                printerInfo.setStopBit(PrinterInfo.StopBit.STOPBIT_1);
                printerInfo.setFlowCntl(PrinterInfo.FlowCntl.FLOWCNTL_NON);

                // printer name check
                if ("_CASIO UP-400".equals(devModel.trim())) {
                    // Reached when the whole 128-byte buffer, decoded as a String and trimmed of
                    // leading and trailing characters at or below space (zero bytes included),
                    // equals this model name.
                    printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_UP400);
                    response.add(printerInfo);
                }

                // printer name check
                if ("_CASIO UP-370".equals(devModel.trim())) {
                    // The two names differ, so at most one of the checks matches and the same
                    // object is never added twice.
                    printerInfo.setDevModel(PrinterInfo.DevModel.DEVMODEL_UP370);
                    response.add(printerInfo);
                }

                // close serial communication port
                 com.disconnectCom();
                 // The port of a found printer is released too; each path through the loop that
                 // opened a port ends in close().
                 com.close();
            }

        }

        return response;
    }

    /**
     * method for wait.
     *
     * @param time
     *            wait time
     */
    private void wait(int time) {
        try {
            // An interrupt ends the pause early and is caught here, so the probe carries on after
            // a shorter wait.
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * cancel search process
     */
    public void cancel() {
        // This only sets the flag. The search it stops clears it, so one cancel() stops one search,
        // the next one if none is running.
        mIsCancel = true;
    }

    /**
     * Creating SerialCom.
     *
     * @return SerialCom
     */
    protected SerialCom getDeviceInstance() {
        // Each call returns a new instance, and search() releases it before trying the next pair.
        return new SerialCom();
    }
}
