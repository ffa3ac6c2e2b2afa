/*
 * Drives one serial port through DeviceCommon. open maps a port type 1–6 to that port's open
 * command, creates a fresh DeviceCommon and records the port number. Every later call builds a
 * small command buffer whose first byte is that port number and passes it to DeviceCommon.ioctl.
 * DevComFlag gates these calls, so they fail with DEVICE_STAT_OPEN or false until open succeeds,
 * and close resets the state only when the device close returns 0. The expected order is open,
 * connectCom, then reads, writes and status calls, then disconnectCom and close; lengths travel as
 * two bytes, high byte first.
 */
package jp.co.dradania.caios.framework.device;

import java.io.File;

public class SerialCom {

    /**
     * Created anew by each call to open and only used while DevComFlag is 1.
     */
    private DeviceCommon DevCom;

    /**
     * 1 after a successful open, 0 otherwise; every public instance method except open checks it
     * before touching the device.
     */
    private int DevComFlag;

    /**
     * Port type (SERIAL_TYPE_COM1..COM6) of the open port, or 0 when closed; sent as byte 0 of
     * every ioctl command and used to pick the buffer size.
     */
    private int comNo;

    //SerialComDll用
    private static final int DEVICE_CMD_OPEN1       = DeviceCommon.DEVICE_CMD_COM_COM1_OPEN;
    private static final int DEVICE_CMD_OPEN2       = DeviceCommon.DEVICE_CMD_COM_COM2_OPEN;
    private static final int DEVICE_CMD_OPEN3       = DeviceCommon.DEVICE_CMD_COM_COM3_OPEN;
    private static final int DEVICE_CMD_OPEN4       = DeviceCommon.DEVICE_CMD_COM_COM4_OPEN;
    private static final int DEVICE_CMD_OPEN5       = DeviceCommon.DEVICE_CMD_COM_COM5_OPEN;
    private static final int DEVICE_CMD_OPEN6       = DeviceCommon.DEVICE_CMD_COM_COM6_OPEN;
    /**
     * The open codes above differ per port; this and the remaining codes are shared by all ports,
     * which are told apart by the port number in byte 0 of each command.
     */
    private static final int DEVICE_CMD_CLOSE       = DeviceCommon.DEVICE_CMD_COM_CLOSE;
    private static final int DEVICE_CMD_CONNECT     = DeviceCommon.DEVICE_CMD_COM_CONNECT;
    private static final int DEVICE_CMD_DISCONNECT  = DeviceCommon.DEVICE_CMD_COM_DISCONNECT;
    private static final int DEVICE_CMD_WRITE       = DeviceCommon.DEVICE_CMD_COM_DATAWRITE;
    private static final int DEVICE_CMD_READ        = DeviceCommon.DEVICE_CMD_COM_DATAREAD;
    private static final int DEVICE_CMD_ENDSTATUS   = DeviceCommon.DEVICE_CMD_COM_ENDSTATUS;
    private static final int DEVICE_CMD_IOWRITE     = DeviceCommon.DEVICE_CMD_COM_IOWRITE;
    private static final int DEVICE_CMD_IOREAD      = DeviceCommon.DEVICE_CMD_COM_IOREAD;
    private static final int DEVICE_CMD_STATUS      = DeviceCommon.DEVICE_CMD_COM_STATUS;

    //SerialComDllタイプ
    public static final int SERIAL_TYPE_COM1 = 1;
    public static final int SERIAL_TYPE_COM2 = 2;
    public static final int SERIAL_TYPE_COM3 = 3;
    public static final int SERIAL_TYPE_COM4 = 4;
    public static final int SERIAL_TYPE_COM5 = 5;
    public static final int SERIAL_TYPE_COM6 = 6;


    //このファイルが存在する場合はCOM1を使用不可とする
    private static final String SETTLEMENT_FILE_INFO004 = "/data/CASIO/netreg/INFO/INFO004.dat";

    //ボーレート定数
    public static final int SERIAL_BOUDRATE_1200    = 0x80;
    /**
     * The baud codes are not ordered by speed; connectCom accepts only the 2400, 4800, 9600, 19200
     * and 115000 codes and rejects 1200, 14400 and 38400.
     */
    public static final int SERIAL_BOUDRATE_2400    = 0x1;
    public static final int SERIAL_BOUDRATE_4800    = 0x2;
    public static final int SERIAL_BOUDRATE_9600    = 0x3;
    public static final int SERIAL_BOUDRATE_14400   = 0x81;
    public static final int SERIAL_BOUDRATE_19200   = 0x4;
    public static final int SERIAL_BOUDRATE_38400   = 0x82;
    public static final int SERIAL_BOUDRATE_115000  = 0x5;

    //ビット長定数
    public static final int SERIAL_BITLEN_7         = 7;
    public static final int SERIAL_BITLEN_8         = 8;

    //パリティー定数
    public static final int SERIAL_PARITY_NON       = 0;
    public static final int SERIAL_PARITY_EVEN      = 1;
    public static final int SERIAL_PARITY_ODD       = 2;

    //ストップビット定数
    public static final int SERIAL_STOP_1   = 0;
    public static final int SERIAL_STOP_2   = 1;
    /**
     * Rejected by connectCom, which accepts only SERIAL_STOP_1 and SERIAL_STOP_2.
     */
    public static final int SERIAL_STOP_15  = 2;

    //フロー定数
    public static final int SERIAL_FLOW_NON     = 0x00;
    /**
     * connectCom accepts only SERIAL_FLOW_NON; this value and the next make it return false.
     */
    public static final int SERIAL_FLOW_XONOFF  = 0x01;
    public static final int SERIAL_FLOW_RSCS    = 0x02;

    //内部バッファサイズ
    public static final int SERIAL_BUFFLEN_1280 = 1280;
    /**
     * COM1 uses the 1280-byte buffer and every other port 256, as chosen by setBuffLength and
     * getBufferSize; writeData caps one write at 1280 bytes for any port.
     */
    public static final int SERIAL_BUFFLEN_256  = 256;

    //制御線定数
    public static final int SERIAL_IO_NON   = 0x00;
    /**
     * Control-line bits; setControl can change only DTR and RTS (mask 0x09), while getControl
     * reports whatever line byte the device returns.
     */
    public static final int SERIAL_IO_DTR   = 0x01;
    public static final int SERIAL_IO_DSR   = 0x02;
    public static final int SERIAL_IO_CTS   = 0x04;
    public static final int SERIAL_IO_RTS   = 0x08;


    //コンストラクタ
    public SerialCom() {
        cominit();
    }

    //メソッド
    private int cominit() {
        this.DevComFlag = 0;
        this.comNo      = 0;

        return 0;
    }


    /**
     * Returns 0 on success or the nonzero status from DeviceCommon.open; an unknown type returns
     * DEVICE_STAT_PARAMETER before any device object is created.
     */
    public int open(int type, int mode, String hostname) {

        int         cmd;
        File        iFile;

        switch(type) {
        case SERIAL_TYPE_COM1:
            // The file is checked on every COM1 open, so COM1 stays refused with
            // DEVICE_STAT_PARAMETER for as long as it exists.
            iFile = new File(SETTLEMENT_FILE_INFO004);

            if(iFile.exists()) {
                return DeviceCommon.DEVICE_STAT_PARAMETER;
            }
            cmd = DEVICE_CMD_OPEN1;
            break;
        case SERIAL_TYPE_COM2:
            cmd = DEVICE_CMD_OPEN2;
            break;
        case SERIAL_TYPE_COM3:
            cmd = DEVICE_CMD_OPEN3;
            break;
        case SERIAL_TYPE_COM4:
            cmd = DEVICE_CMD_OPEN4;
            break;
        case SERIAL_TYPE_COM5:
            cmd = DEVICE_CMD_OPEN5;
            break;

        case SERIAL_TYPE_COM6:
            cmd = DEVICE_CMD_OPEN6;
            break;
        default:
            return DeviceCommon.DEVICE_STAT_PARAMETER;
        }

        this.DevCom = new DeviceCommon();
        int result;

        this.comNo = type;
        result = this.DevCom.open(cmd, mode, hostname);
        // On failure cominit clears comNo and the flag, so the instance stays closed and every
        // other call keeps returning its not-open result.
        if(0 != result)
        {
            cominit();
            return result;
        }
        //デバイスオープンOK
        this.DevComFlag = 1;

        return result;
    }

    /**
     * Returns DEVICE_STAT_OPEN if not open. If the device close fails, the flag stays 1, so the
     * port still counts as open and close can be called again.
     */
    public int close() {
        int     result;

        if(0 == this.DevComFlag)
        {
            return DeviceCommon.DEVICE_STAT_OPEN;
        }

        result = this.DevCom.close(DEVICE_CMD_CLOSE);
        if(0 == result)
        {
            //デバイスが閉じれたら初期化
            cominit();
        }

        return result;
    }

    /**
     * Builds a connect command: byte 0 port number, bytes 1–4 buffer sizes, byte 5 baud code, byte
     * 6 bit length, byte 7 parity, byte 8 stop bits, byte 9 flow. Any value outside the accepted
     * sets returns false before ioctl runs, and a nonzero ioctl status is also folded into false,
     * so the device error code is not passed back.
     */
    public boolean connectCom(int baudRate, int bitLen, int parityBit, int stopBit, int flowControl) {
        int     result;
        byte[]  cmd     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte[]  res     = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        if(0 == this.DevComFlag)
        {
            return false;
        }

        //SetComNo
        cmd[0] = (byte)this.comNo;

        //BuffSize
        setBuffLength(cmd);


        //引数のチェック
        switch(baudRate)
        {
            // Example: SERIAL_BOUDRATE_9600 stores 0x03 in byte 5, while SERIAL_BOUDRATE_38400
            // (0x82) falls to default and returns false.
            case SERIAL_BOUDRATE_2400:
            case SERIAL_BOUDRATE_4800:
            case SERIAL_BOUDRATE_9600:
            case SERIAL_BOUDRATE_19200:
            case SERIAL_BOUDRATE_115000:
                cmd[5] = (byte)baudRate;
                break;

            default:
                return false;
        }

        switch(bitLen)
        {
            case SERIAL_BITLEN_7:
            case SERIAL_BITLEN_8:
                cmd[6] = (byte)bitLen;
                break;

            default:
                return false;
        }

        switch(parityBit)
        {
            case SERIAL_PARITY_NON:
            case SERIAL_PARITY_EVEN:
            case SERIAL_PARITY_ODD:
                cmd[7] = (byte)parityBit;
                break;

            default:
                return false;
        }

        switch(stopBit)
        {
            case SERIAL_STOP_1:
            case SERIAL_STOP_2:
                cmd[8] = (byte)stopBit;
                break;

            default:
                return false;
        }

        switch(flowControl)
        {
            case SERIAL_FLOW_NON:
                cmd[9] = (byte)flowControl;
                break;

            default:
                return false;
        }

        //コマンド実行
        result = this.DevCom.ioctl(DEVICE_CMD_CONNECT, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, 9, res);

        if(0 != result)
        {
            return false;
        }
        else
        {
            return true;
        }

    }

    /**
     * Writes the port's buffer size high byte first into bytes 1–2 and copies it into bytes 3–4 as
     * the notification size. COM1: 1280 gives 5 and 0; other ports: 256 gives 1 and 0. Always
     * returns true.
     */
    private boolean setBuffLength(byte[] cmd) {
        int len;

        switch(this.comNo)
        {
        case SERIAL_TYPE_COM1:
            len = SERIAL_BUFFLEN_1280;
            break;
        default:
            len = SERIAL_BUFFLEN_256;
            break;
        }

        //バッファサイズ
        cmd[1] = (byte)(len / 256);
        cmd[2] = (byte)(len % 256);

        //通知バッファサイズ
        cmd[3] = cmd[1];
        cmd[4] = cmd[2];

        return true;
    }


    /**
     * Sends the port number alone; returns false when not open or when ioctl returns nonzero.
     */
    public boolean disconnectCom() {
        if(0 == this.DevComFlag)
        {
            return false;
        }

        int result;

        byte[] cmd = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte[] res = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        //SetComNo
        cmd[0] = (byte)this.comNo;

        result = this.DevCom.ioctl(DEVICE_CMD_DISCONNECT, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, 1, res);

        if(0 != result)
        {
            return false;
        }

        return true;

    }

    /**
     * Frames data as [port, length high, length low, data...] and returns the ioctl status, or
     * DEVICE_STAT_OPEN / DEVICE_STAT_PARAMETER from the checks below.
     */
    public int writeData(byte[] data, int dataLen) {
        int         result;
        byte[]      cmd;
        byte[]      res     = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        if(0 == this.DevComFlag)
        {
            return DeviceCommon.DEVICE_STAT_OPEN;
        }

        //出力データが大きすぎ
        if(dataLen > data.length)
        {
            return DeviceCommon.DEVICE_STAT_PARAMETER;
        }

        // The cap is 1280 bytes whichever port is open.
        if(dataLen > SERIAL_BUFFLEN_1280)
        {
            return DeviceCommon.DEVICE_STAT_PARAMETER;
        }

        // Example: dataLen 300 gives a 303-byte command with bytes 1 and 2 set to 1 and 44
        // (1*256+44), followed by the 300 data bytes.
        cmd = new byte[dataLen+3];

        setLength(cmd, dataLen);

        for(int i = 0; i < dataLen; i++) {
            cmd[i+3] = data[i];
        }

        result = this.DevCom.ioctl(DEVICE_CMD_WRITE, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, dataLen+3, res);

        return result;
    }


    /**
     * Fills the three-byte header used by writeData: port number, then len as high and low bytes.
     */
    private boolean setLength(byte[] cmd, int len) {

        cmd[0] = (byte)this.comNo;

        //バッファサイズ
        cmd[1] = (byte)(len / 256);
        cmd[2] = (byte)(len % 256);

        return true;
    }


    /**
     * Returns the number of bytes copied into data on success, or the nonzero ioctl status on
     * failure, both through the same int. The response holds a two-byte big-endian length at
     * res[0..1] and the payload from res[2]; res is sized 1300 so the largest 1280-byte payload
     * and its header fit.
     */
    public int readData(byte[] data) {
        int     result;
        int     len;
        byte[]  cmd = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte[]  res = new byte[SERIAL_BUFFLEN_1280+20];

        if(0 == this.DevComFlag)
        {
            return DeviceCommon.DEVICE_STAT_OPEN;
        }

        //SetComNo
        cmd[0] = (byte)this.comNo;

        result = this.DevCom.ioctl(DEVICE_CMD_READ, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, 1, res);

        if(0 == result)
        {
            //データ有り
            len = getLength(res);

            // Bytes beyond the caller's array are dropped: a reported 300 with a 256-byte array
            // copies 256 and returns 256.
            if(len > data.length)
            {
                len = data.length;
            }

            for(int i = 0; i < len; i++) {
                data[i] = res[i+2];
            }

        }
        else
        {
            //データ無し
            len = result;
        }

        return len;
    }


    /**
     * Masking with 0xff stops sign extension: res[0]=0x01 and res[1]=(byte)0xC8 give 200 + 256 =
     * 456 instead of a negative low part.
     */
    private int getLength(byte[] res) {

        int len;

        len = (res[1] & 0x000000ff) + (res[0] & 0x000000ff) * 256;

        return len;
    }


    /**
     * Copies the first six response bytes into data on success, so data must hold at least six
     * bytes; on failure data is left untouched and the status is returned.
     */
    public int getStatus(byte[] data) {
        int result;
        byte[]      cmd     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte[]      res     = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        if(0 == this.DevComFlag)
        {
            return DeviceCommon.DEVICE_STAT_OPEN;
        }

        //SetComNo
        cmd[0] = (byte)this.comNo;

        result = this.DevCom.ioctl(DEVICE_CMD_STATUS, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, 1, res);

        if(0 == result)
        {
            for(int i = 0; i < 6; i++) {
                data[i] = res[i];
            }
        }

        return result;
    }



    /**
     * Returns only the ioctl status; the response bytes are not passed back.
     */
    public int getEndStatus() {
        int     result;
        byte[]  cmd     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte[]  res     = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        if(0 == this.DevComFlag)
        {
            return DeviceCommon.DEVICE_STAT_OPEN;
        }

        cmd[0] = (byte)this.comNo;


        result = this.DevCom.ioctl(DEVICE_CMD_ENDSTATUS, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, 1, res);


        return result;
    }


    public int setControl(int control) {
        int     result;
        byte[]  cmd     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte[]  res     = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        if(0 == this.DevComFlag)
        {
            return DeviceCommon.DEVICE_STAT_OPEN;
        }

        cmd[0] = (byte)this.comNo;
        // Example: 0x0F (all four lines) becomes 0x09, so DSR and CTS bits passed in are dropped.
        cmd[1] =  (byte)(control & 0x09);   //DTR/RTSのみON/OFF可

        result = this.DevCom.ioctl(DEVICE_CMD_IOWRITE, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, 2, res);

        return result;
    }


    /**
     * Returns the line byte from res[4] as 0–255 on success, or the nonzero ioctl status
     * otherwise, both through the same int.
     */
    public int getControl() {
        int     result;
        int     control;
        byte[]  cmd     = new byte[DeviceCommon.DEVICE_BUFLEN_64];
        byte[]  res     = new byte[DeviceCommon.DEVICE_BUFLEN_64];

        if(0 == this.DevComFlag)
        {
            return DeviceCommon.DEVICE_STAT_OPEN;
        }

        cmd[0] = (byte)comNo;

        result = this.DevCom.ioctl(DEVICE_CMD_IOREAD, DeviceCommon.DEVICE_FLAG_NORMAL, cmd, 1, res);

        if(0 == result)
        {
            control = (res[4] & 0x000000ff);
        }
        else
        {
            control = result;
        }

        return control;
    }

    /**
     * Static version of setBuffLength's choice, usable before open: 1280 for COM1, 256 for
     * COM2–COM6, 0 for any other type.
     */
    public static int getBufferSize(int type)
    {
        int size;
        switch(type)
        {
        case SerialCom.SERIAL_TYPE_COM1: // COM1
            size = SERIAL_BUFFLEN_1280;
            break;
        case SerialCom.SERIAL_TYPE_COM2: // COM2
        case SerialCom.SERIAL_TYPE_COM3: // COM3
        case SerialCom.SERIAL_TYPE_COM4: // COM4
        case SerialCom.SERIAL_TYPE_COM5: // COM5
        case SerialCom.SERIAL_TYPE_COM6: // COM6
            size = SERIAL_BUFFLEN_256;
            break;
        default: // 無効なタイプ
            size = 0;
            break;
        }
        return size;
    }
}
