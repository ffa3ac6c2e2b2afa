/*
 * Drives one printer on a serial port through a single SerialCom held in mCom, which is null
 * whenever the port is closed. open() opens and connects the port with the port number and line
 * settings given to the constructor, raises DTR and RTS and sends an initialize sequence; close()
 * drops the control lines and releases the port. write() and setImage() send data in chunks of at
 * most 200 bytes, waiting for DSR before each chunk. getStatus() turns the replies to a series of
 * DEL EOT queries into one RESULT_ code. Failures are recorded in the inherited mLastError;
 * write() also throws IOException, while setImage() returns the code.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.dradania.caios.framework.device.DeviceCommon;
import jp.co.dradania.caios.framework.device.SerialCom;

/**
 * The class to implement access to the printer on Serial port.
 */
public class SerialUp400 extends DeviceUp400 {
    /** Time to timeout */
    private static final int TIMEOUT_MAXCNT = 200;

    /** Time to wait for send. */
    private static final int TIMEOUT_SLEEPTIME = 5;
    
    /**
     * Classes for types of COM port.
     */
    public enum Port {
        
        /** Port name */
        PORT_COM1(1),

        /** Port name */
        PORT_COM2(2),

        /** Port name */
        PORT_COM3(3),

        /** Port name */
        PORT_COM4(4),

        /** Port name */
        PORT_COM5(5),

        /** Port name */
        PORT_COM6(6);

        /** value */
        private int mValue;

        /**
         * default constructor.
         * 
         * @param value
         *            value
         */
        private Port(int value) {
            // The value is the port number passed to SerialCom.open; for example, PORT_COM3 opens
            // port 3. SerialPrinterInfo probes the same numbers 1 to 6.
            mValue = value;
        }

        /**
         * get Physical constant value.
         * 
         * @return Physical constant value.
         */
        public int getValue() {
            return mValue;
        }
    };

    /**
     * Classes for types of BaudRate.
     */
    public enum BaudRate {
        
        /** BaudRate 4800 */
        BAUDRATE_4800(2),

        /** BaudRate 9600 */
        BAUDRATE_9600(3),

        /** BaudRate 19200 */
        BAUDRATE_19200(4),

        /** BaudRate 38400 */
        BAUDRATE_38400(130);

        /** value */
        private int mValue;

        /**
         * default constructor.
         * 
         * @param value
         *            value
         */
        private BaudRate(int value) {
            // Values are speed codes for connectCom, not bit rates: BAUDRATE_9600 passes 3 and
            // BAUDRATE_38400 passes 130, the same codes SerialPrinterInfo tries.
            mValue = value;
        }

        /**
         * get Physical constant value.
         * 
         * @return Physical constant value.
         */
        public int getValue() {
            return mValue;
        }
    };

    /**
     * Classes for types of BitLen.
     */
    public enum BitLen {
        
        /**
         * BitLen is 7.<br>
         */
        BITLEN_7(7),

        /**
         * BitLen is 8.<br>
         */
        BITLEN_8(8);

        /** value */
        private int mValue;

        /**
         * default constructor.
         * 
         * @param value
         *            value
         */
        private BitLen(int value) {
            // The value is the data-bit count itself, 7 or 8, passed as connectCom's second
            // argument.
            mValue = value;
        }

        /**
         * get Physical constant value.
         * 
         * @return Physical constant value.
         */
        public int getValue() {
            return mValue;
        }
    };

    /**
     * Classes for types of ParityBit.
     */
    public enum ParityBit {
        
        /** non parity bit */
        PARITYBIT_NON(0),

        /** odd parity bit */
        PARITYBIT_ODD(2),

        /** even parity bit */
        PARITYBIT_EVEN(1);

        /** value */
        private int mValue;

        /**
         * default constructor.
         * 
         * @param value
         *            value
         */
        private ParityBit(int value) {
            // The codes do not follow declaration order: none is 0, even is 1 and odd is 2, so
            // reordering the constants does not change what is sent.
            mValue = value;
        }

        /**
         * get Physical constant value.
         * 
         * @return Physical constant value.
         */
        public int getValue() {
            return mValue;
        }
    };

    /**
     * Classes for types of StopBit.
     */
    public enum StopBit {
        
        /** 1 stop bit */
        STOPBIT_1(0),

        /** 1.5 stop bit */
        STOPBIT_15(2),

        /** 2 stop bit */
        STOPBIT_2(1);

        /** value */
        private int mValue;

        /**
         * default constructor.
         * 
         * @param value
         *            value
         */
        private StopBit(int value) {
            // Likewise, one stop bit is 0, two is 1 and one and a half is 2; SerialPrinterInfo
            // passes 0 for both parity and stop bits.
            mValue = value;
        }

        /**
         * get Physical constant value.
         * 
         * @return Physical constant value.
         */
        public int getValue() {
            return mValue;
        }
    };

    /**
     * Classes for types of FlowCntl.
     */
    public enum FlowCntl {
        
        /** Flow control is non */
        FLOWCNTL_NON(0),

        /** Flow control is XON OFF */
        FLOWCNTL_XONOFF(1),

        /** Flow control is rs cs */
        FLOWCNTL_RSCS(2);

        /** value */
        private int mValue;

        /**
         * default constructor.
         * 
         * @param value
         *            value
         */
        private FlowCntl(int value) {
            // The value is connectCom's fifth argument: 0 for FLOWCNTL_NON, 1 for FLOWCNTL_XONOFF
            // and 2 for FLOWCNTL_RSCS.
            mValue = value;
        }

        /**
         * get Physical constant value.
         * 
         * @return Physical constant value.
         */
        public int getValue() {
            return mValue;
        }
    }

    /** Physical channel for Printer */
    private SerialCom mCom = null;
    
    /** COM PORT name */
    private Port mPort;
    
    /** BaudRate */
    private BaudRate mBaudRate;
    
    /** BitLen */
    private BitLen mBitLen;
    
    /** ParityBit */
    private ParityBit mParityBit;
    
    /** StopBit */
    private StopBit mStopBit;
    
    /** FlowCntl */
    private FlowCntl mFlowCntl;
    
    /** Control Code:ESC */
    private static final byte ESC = 0x1B;
    
    /** Control Code:GS */
    private static final byte GS = 0x1D;
    
    /** Control Code:DEL */
    private static final byte DEL = 0x10;
    
    /** Control Code:EOT */
    private static final byte EOT = 0x04;

    /**
     * constructor.
     * 
     * @param port
     *            input COM port name
     * @param baudRate
     *            input BaudRate
     * @param bitLen
     *            input bit length
     * @param parityBit
     *            input parity bit
     * @param stopBit
     *            input stop bit
     * @param flowCntl
     *            input flow control
     */
    public SerialUp400(Port port, BaudRate baudRate, BitLen bitLen,
            ParityBit parityBit, StopBit stopBit, FlowCntl flowCntl) {
        // The values are only stored, and nothing touches the port until open(); a null argument
        // fails there with a NullPointerException when its getValue() is called.
        mPort = port;
        mBaudRate = baudRate;
        mBitLen = bitLen;
        mParityBit = parityBit;
        mStopBit = stopBit;
        mFlowCntl = flowCntl;
    }

    /**
     * {@inheritDoc}
     * 
     * @see jp.co.dradania.caios.framework.device.lineprintertools.DeviceUp400#open()
     */
    @Override
    public int open() {
        int response = RESULT_SUCCESS;

        // A local SerialCom is used until open and connect have both succeeded, so this call
        // assigns mCom only after that point.
        SerialCom com = getDeviceInstance();
        int ret = com.open(mPort.getValue(), DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
        // Open failed, so there is nothing to release. DEVICE_STAT_POWER becomes RESULT_POWERDOWN
        // and any other non-zero code becomes RESULT_ERROR, the same mapping used after the other
        // failed SerialCom calls here.
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "open() error " + ret);
            if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                response = RESULT_POWERDOWN;
            } else {
                response = RESULT_ERROR;
            }
        } else {
            boolean connectRet = com.connectCom(mBaudRate.getValue(), mBitLen
                    .getValue(), mParityBit.getValue(), mStopBit.getValue(),
                    mFlowCntl.getValue());
            // Connect failed after a successful open, so the local port is closed directly;
            // close() would do nothing because it acts only on mCom, which is not set yet.
            if (!connectRet) {
                response = RESULT_ERROR;
                com.close();
            }
        }

        if (response == RESULT_SUCCESS) {
            // mCom must be set before the steps below because their failure paths call close(),
            // which returns RESULT_UNOPENED and releases nothing while mCom is null.
            mCom = com;

            ret = mCom.setControl(SerialCom.SERIAL_IO_DTR | SerialCom.SERIAL_IO_RTS);
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "setControl() error " + ret);
                if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                    response = RESULT_POWERDOWN;
                } else {
                    response = RESULT_ERROR;
                }
                close();
            } else {
                // The result of openInit becomes the result of open(); on failure, close() also
                // resets mCom to null, and its own return code is dropped in favour of the first
                // error.
                response = openInit();
                if (response != RESULT_SUCCESS) {
                    close();
                }
            }
        }
        return response;
    }

    /**
     * Initialization after opening.
     * 
     * @return PrinterStatus
     */
    protected int openInit() {
        // Sends the initialize command followed by GS 0x61 0x00, the same five bytes
        // SerialPrinterInfo sends while probing; no reply is read and no pause follows. mCom must
        // already be set, and open() calls this only after assigning it.
        int response = RESULT_SUCCESS;

        // send initialize command to printer device
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(ESC);
        data.write(0x40);
        // Initial Command
        data.write(GS);
        data.write(0x61);
        data.write(0x00);
        byte[] out = data.toByteArray();

        int ret = mCom.writeData(out, out.length);
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "writeData() error " + ret);
            if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                response = RESULT_POWERDOWN;
            } else {
                response = RESULT_ERROR;
            }
        }

        return response;
    }

    /**
     * {@inheritDoc}
     * 
     * @see jp.co.dradania.caios.framework.device.lineprintertools.DeviceUp400#init()
     */
    @Override
    public void init() throws IOException {
        // Goes through write(), so it shares the DSR wait, the chunking and the IOException with
        // mLastError set on failure.
        write(initCmd());
    }

    /**
     * {@inheritDoc}
     * 
     * @see jp.co.dradania.caios.framework.device.lineprintertools.DeviceUp400#close()
     */
    @Override
    public int close() {
        // A null mCom means the port was never opened or is already closed, so a second close()
        // returns RESULT_UNOPENED.
        if (mCom == null) {
            return RESULT_UNOPENED;
        } else {
            int response = RESULT_SUCCESS;

            // DTR and RTS are dropped first; a failure here is recorded, but the port is still
            // disconnected and closed.
            int ret = mCom.setControl(SerialCom.SERIAL_IO_NON);
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "setControl() error " + ret);
                if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                    response = RESULT_POWERDOWN;
                } else {
                    response = RESULT_ERROR;
                }
            }

            mCom.disconnectCom();
            ret = mCom.close();
            // Only the first failure is reported. For example, if setControl returned
            // DEVICE_STAT_POWER and close then fails as well, the result stays RESULT_POWERDOWN.
            if (ret != 0 && response == RESULT_SUCCESS) {
                if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                    response = RESULT_POWERDOWN;
                } else {
                    response = RESULT_ERROR;
                }
            }

            // Cleared on every path, errors included, so later calls see the device as closed and
            // open() can assign a new port.
            mCom = null;

            return response;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see jp.co.dradania.caios.framework.device.lineprintertools.DeviceUp400#write(byte[])
     */
    @Override
    public void write(byte[] data) throws IOException {
        // Checked before data.length, so an unopened device throws IOException even when data is
        // empty.
        if (mCom == null) {
            mLastError = RESULT_UNOPENED;
            throw new IOException("The device is not open.");
        }

        // Empty data returns without any DSR wait or status query.
        if (data.length == 0) {
            return;
        }

        //maximum data length to be sent
        int SENDLEN = 200;

        // For example, 450 bytes go out as chunks of 200, 200 and 50, with pos moving from 0 to
        // 200, 400 and 450.
        int DATALEN = data.length;
        int pos = 0;
        while (pos < DATALEN) {
            {
                // wait until DSR is on
                int cnt = 0;
                // Each chunk waits for the DSR bit from getControl. Every round without it runs a
                // full getStatus, and each of its queries may itself wait about a second for a
                // reply; after 200 rounds the write fails with RESULT_CONNECTERR.
                while (true) {
                    int ret = mCom.getControl();
                    if ((ret & SerialCom.SERIAL_IO_DSR) != 0) {
                        break;
                    }

                    int status = getStatus();
                    // A status other than success ends the write at once with that status in
                    // mLastError, without waiting out the DSR rounds.
                    if (status != RESULT_SUCCESS) {
                        mLastError = status;
                        throw new IOException("Device status error.");
                    }
                    cnt++;
                    // 200 rounds with 5 ms sleeps add up to at least one second of sleeping before
                    // giving up.
                    if (cnt >= TIMEOUT_MAXCNT) {
                        mLastError = RESULT_CONNECTERR;
                        throw new IOException("Device DSR off.");
                    }

                    try {
                        Thread.sleep(TIMEOUT_SLEEPTIME);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }
            }

            int dataLen = DATALEN - pos;
            if (dataLen > SENDLEN) {
                dataLen = SENDLEN;
            }

            byte[] out = new byte[dataLen];
            System.arraycopy(data, pos, out, 0, dataLen);
            int ret = mCom.writeData(out, out.length);
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "writeData() error " + ret);
                if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                    mLastError = RESULT_POWERDOWN;
                } else {
                    mLastError = RESULT_ERROR;
                    // For a non-power failure, getStatus is asked for a finer cause; mLastError
                    // stays RESULT_ERROR unless getStatus reports something other than success.
                    int status = getStatus();
                    if (status != RESULT_SUCCESS) {
                        mLastError = status;
                    }
                }
                throw new IOException();
            }

            // The end status is checked after each chunk, so a failure partway through leaves the
            // earlier chunks already sent, and the caller learns only the error code.
            ret = mCom.getEndStatus();
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "getEndStatus() error " + ret);
                if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                    mLastError = RESULT_POWERDOWN;
                } else {
                    mLastError = RESULT_ERROR;
                    int status = getStatus();
                    if (status != RESULT_SUCCESS) {
                        mLastError = status;
                    }
                }
                throw new IOException();
            }

            pos += dataLen;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see jp.co.dradania.caios.framework.device.lineprintertools.DeviceUp400#getStatus()
     */
    @Override
    public int getStatus() {
        if (mCom == null) {
            Log.e(getClass().getSimpleName(), "The device is not open.");
            return RESULT_UNOPENED;
        }

        // Only RESULT_OFFLINE from the first query leads to further queries. For example, reply
        // 0x08 to query 1 gives RESULT_OFFLINE, reply 0x40 to query 2 gives RESULT_ERROR, and
        // reply 0x08 to query 3 gives RESULT_CUTTERERR, which is returned.
        int response = getPrinterStatus();
        if (response == RESULT_SUCCESS) {
            return response;
        } else if (response == RESULT_OFFLINE) {
            response = getOfflineStatus();
            // RESULT_ERROR from the error query becomes RESULT_OFFLINE; any other result,
            // including RESULT_SUCCESS, RESULT_CUTTERERR, RESULT_OVERHEAT, RESULT_POWERDOWN or
            // RESULT_CONNECTERR, is returned as it is.
            if (response == RESULT_ERROR) {
                response = getErrorStatus();
                if (response == RESULT_ERROR) {
                    return RESULT_OFFLINE;
                } else {
                    return response;
                }
            } else if (response == RESULT_PAPEREMPTY) {
                response = getPaperStatus();
                return RESULT_PAPEREMPTY;
            } else {
                // Offline-query results other than RESULT_ERROR, RESULT_PAPEREMPTY and RESULT_BUSY
                // (that is, RESULT_SUCCESS, RESULT_OFFLINE, RESULT_POWERDOWN and
                // RESULT_CONNECTERR) are all reported as RESULT_OFFLINE.
                if (response == RESULT_BUSY) {
                    return RESULT_BUSY;
                } else {
                    return RESULT_OFFLINE;
                }
            }
        } else if (response == RESULT_POWERDOWN) {
            return response;
        } else {
            // The remaining first-query results, RESULT_ERROR and RESULT_CONNECTERR, are reported
            // as RESULT_ERROR.
            return RESULT_ERROR;
        }
    }

    /**
     * get printer status.
     * 
     * @return PrinterStatus
     */
    protected int getPrinterStatus() {
        if (mCom == null) {
            mLastError = RESULT_UNOPENED;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }

        int response = RESULT_SUCCESS;

        // Query DEL EOT 0x01. Only the first reply byte is examined: bit 0x08 set gives
        // RESULT_OFFLINE and clear gives RESULT_SUCCESS, so 0x12, the pattern SerialPrinterInfo
        // requires, gives RESULT_SUCCESS.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(DEL);
        data.write(EOT);
        data.write(0x01);
        byte[] out = data.toByteArray();

        // A failed send returns at once without waiting for a reply.
        int ret = mCom.writeData(out, out.length);// send query data
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "writeData() error " + ret);
            if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                response = RESULT_POWERDOWN;
            } else {
                response = RESULT_ERROR;
            }

            return response;
        }

        // A read of 0 bytes counts as no reply yet: the loop sleeps 5 ms and retries, and gives up
        // with RESULT_CONNECTERR after 200 empty reads. A negative read ends the loop at once with
        // RESULT_POWERDOWN or RESULT_ERROR.
        int cnt = 0;
        byte[] buffer = new byte[10];
        while (true) {
            int readLen = mCom.readData(buffer);
            if (readLen > 0) {
                if ((buffer[0] & 8) != 0) {
                    response = RESULT_OFFLINE;
                }

                return response;
            } else {
                if (readLen == 0) {
                    // do nothing
                } else {
                    if (readLen == DeviceCommon.DEVICE_STAT_POWER) {
                        response = RESULT_POWERDOWN;
                    } else {
                        response = RESULT_ERROR;
                    }
                    return response;
                }
            }

            cnt++;
            if (cnt >= TIMEOUT_MAXCNT) {
                response = RESULT_CONNECTERR;
                break;
            }

            try {
                Thread.sleep(TIMEOUT_SLEEPTIME);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        return response;
    }

    /**
     * get offline status.
     * 
     * @return PrinterStatus
     */
    protected int getOfflineStatus() {
        if (mCom == null) {
            mLastError = RESULT_UNOPENED;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }

        int response = RESULT_SUCCESS;

        // Query DEL EOT 0x02. The bits are tested in the order 0x08, 0x04, 0x20, 0x40 and the
        // first one set wins, so 0x28 gives RESULT_BUSY rather than RESULT_PAPEREMPTY, and 0x00
        // gives RESULT_SUCCESS.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(DEL);
        data.write(EOT);
        data.write(0x02);
        byte[] out = data.toByteArray();

        int ret = mCom.writeData(out, out.length);// send query data
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "writeData() error " + ret);
            if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                response = RESULT_POWERDOWN;
            } else {
                response = RESULT_ERROR;
            }

            return response;
        }

        // Same reply wait as in getPrinterStatus: up to 200 reads, 5 ms apart.
        int cnt = 0;
        byte[] buffer = new byte[10];
        while (true) {
            int readLen = mCom.readData(buffer);
            if (readLen > 0) {
                if ((buffer[0] & 8) != 0) {
                    response = RESULT_BUSY;
                } else if ((buffer[0] & 4) != 0) {
                    response = RESULT_OFFLINE;
                } else if ((buffer[0] & 0x20) != 0) {
                    response = RESULT_PAPEREMPTY;
                } else if ((buffer[0] & 0x40) != 0) {
                    response = RESULT_ERROR;
                }

                return response;
            } else {
                if (readLen == 0) {
                    // do nothing
                } else {
                    if (readLen == DeviceCommon.DEVICE_STAT_POWER) {
                        response = RESULT_POWERDOWN;
                    } else {
                        response = RESULT_ERROR;
                    }
                    return response;
                }
            }

            cnt++;
            if (cnt >= TIMEOUT_MAXCNT) {
                response = RESULT_CONNECTERR;
                break;
            }

            try {
                Thread.sleep(TIMEOUT_SLEEPTIME);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        return response;
    }

    /**
     * get printer error status.
     * 
     * @return PrinterStatus
     */
    protected int getErrorStatus() {
        if (mCom == null) {
            mLastError = RESULT_UNOPENED;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }

        int response = RESULT_SUCCESS;

        // Query DEL EOT 0x03. Priority is 0x08 for RESULT_CUTTERERR, then 0x20 for RESULT_ERROR,
        // then 0x40 for RESULT_OVERHEAT, so 0x60 gives RESULT_ERROR, which getStatus then reports
        // as RESULT_OFFLINE.
        ByteArrayOutputStream data = (new ByteArrayOutputStream());
        data.write(DEL);
        data.write(EOT);
        data.write(0x03);
        byte[] out = data.toByteArray();

        int ret = mCom.writeData(out, out.length);// send query data
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "writeData() error " + ret);
            if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                response = RESULT_POWERDOWN;
            } else {
                response = RESULT_ERROR;
            }

            return response;
        }

        int cnt = 0;
        byte[] buffer = new byte[10];
        while (true) {
            int readLen = mCom.readData(buffer);
            if (readLen > 0) {
                if ((buffer[0] & 8) != 0) {
                    response = RESULT_CUTTERERR;
                } else if ((buffer[0] & 0x20) != 0) {
                    response = RESULT_ERROR;
                } else if ((buffer[0] & 0x40) != 0) {
                    response = RESULT_OVERHEAT;
                }

                return response;
            } else {
                if (readLen == 0) {
                    // do nothing
                } else {
                    if (readLen == DeviceCommon.DEVICE_STAT_POWER) {
                        response = RESULT_POWERDOWN;
                    } else {
                        response = RESULT_ERROR;
                    }
                    return response;
                }
            }

            cnt++;
            if (cnt >= TIMEOUT_MAXCNT) {
                response = RESULT_CONNECTERR;
                break;
            }

            try {
                Thread.sleep(TIMEOUT_SLEEPTIME);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        return response;
    }

    /**
     * get paper status.
     * 
     * @return PrinterStatus
     */
    protected int getPaperStatus() {
        if (mCom == null) {
            mLastError = RESULT_UNOPENED;
            Log.e(getClass().getSimpleName(), "The device is not open.");
        }

        int response = RESULT_SUCCESS;

        // Query DEL EOT 0x04. Either bit of 0x60 gives RESULT_CUTTERERR, and otherwise either bit
        // of 0x0C gives RESULT_OVERHEAT; for example, 0x44 gives RESULT_CUTTERERR because the 0x60
        // mask is tested first.
        ByteArrayOutputStream data = (new ByteArrayOutputStream());
        data.write(DEL);
        data.write(EOT);
        data.write(0x04);
        byte[] out = data.toByteArray();

        int ret = mCom.writeData(out, out.length);// send query data
        if (ret != 0) {
            Log.e(getClass().getSimpleName(), "writeData() error " + ret);
            if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                response = RESULT_POWERDOWN;
            } else {
                response = RESULT_ERROR;
            }

            return response;
        }

        int cnt = 0;
        byte[] buffer = new byte[10];
        while (true) {
            int readLen = mCom.readData(buffer);
            if (readLen > 0) {
                if ((buffer[0] & 0x60) != 0) {
                    response = RESULT_CUTTERERR;
                } else if ((buffer[0] & 0xC) != 0) {
                    response = RESULT_OVERHEAT;
                }

                return response;
            } else {
                if (readLen == 0) {
                    // do nothing
                } else {
                    if (readLen == DeviceCommon.DEVICE_STAT_POWER) {
                        response = RESULT_POWERDOWN;
                    } else {
                        response = RESULT_ERROR;
                    }
                    return response;
                }
            }

            cnt++;
            if (cnt >= TIMEOUT_MAXCNT) {
                response = RESULT_CONNECTERR;
                break;
            }

            try {
                Thread.sleep(TIMEOUT_SLEEPTIME);
            } catch (InterruptedException e) {
                // do nothing
            }
        }

        return response;
    }

    /**
     * {@inheritDoc}
     * 
     * @see jp.co.dradania.caios.framework.device.lineprintertools.DeviceUp400#setImage(byte[])
     */
    @Override
    public int setImage(byte[] data) {
        // Empty data returns success before any status query is made.
        if (data.length == 0) {
            return RESULT_SUCCESS;
        }

        // check the device status before sending
        int status = getStatus();
        // A single status check runs before the send; after that, getStatus runs only while
        // waiting for DSR. A failing code is stored in mLastError and returned.
        if (status != RESULT_SUCCESS) {
            mLastError = status;
            return mLastError;
        }

        //maximum data length to be sent
        int SENDLEN = 200;

        int response = RESULT_SUCCESS;

        int DATALEN = data.length;
        int pos = 0;
        // Chunking and the DSR wait match write(), but failures come back as a returned code
        // rather than a thrown exception.
        while (pos < DATALEN) {
            {
                // wait until DSR is on
                int cnt = 0;
                while (true) {
                    int ret = mCom.getControl();
                    if ((ret & SerialCom.SERIAL_IO_DSR) != 0) {
                        break;
                    }

                    status = getStatus();
                    if (status != RESULT_SUCCESS) {
                        mLastError = status;
                        return mLastError;
                    }
                    cnt++;
                    if (cnt >= TIMEOUT_MAXCNT) {
                        mLastError = RESULT_CONNECTERR;
                        return mLastError;
                    }

                    try {
                        Thread.sleep(TIMEOUT_SLEEPTIME);
                    } catch (InterruptedException e) {
                        // do nothing
                    }
                }
            }

            int dataLen = DATALEN - pos;
            if (dataLen > SENDLEN) {
                dataLen = SENDLEN;
            }

            byte[] out = new byte[dataLen];
            System.arraycopy(data, pos, out, 0, dataLen);
            int ret = mCom.writeData(out, out.length);
            // Unlike write(), a failed chunk is reported only as RESULT_POWERDOWN or RESULT_ERROR,
            // without asking getStatus for a finer cause.
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "writeData() error " + ret);
                if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                    mLastError = RESULT_POWERDOWN;
                } else {
                    mLastError = RESULT_ERROR;
                }
                response = mLastError;
                return response;
            }

            ret = mCom.getEndStatus();
            if (ret != 0) {
                Log.e(getClass().getSimpleName(), "getEndStatus() error " + ret);
                if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                    mLastError = RESULT_POWERDOWN;
                } else {
                    mLastError = RESULT_ERROR;
                }
                response = mLastError;
                return response;
            }

            pos += dataLen;
        }

        // Reached with RESULT_SUCCESS only after every chunk and its end status have gone through.
        return response;
    }

    /**
     * Creating SerialCom.
     * 
     * @return SerialCom
     */
    private SerialCom getDeviceInstance() {
        // Each call makes a fresh SerialCom; open() keeps it in mCom only after connecting
        // succeeds.
        return new SerialCom();
    }
}
