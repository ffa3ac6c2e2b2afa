/*
 * Adapts the built-in printer device, BuildinPrinter, to the LinePrinterDeviceBase interface. open
 * creates and initializes the device, stores it in mPrinter and checks its status, resetting the
 * cutter on a cutter error; mPrinter being non-null marks the printer as open for the other calls.
 * write sends raw bytes and records in mbufferCnt whether data may still wait, which close uses to
 * send ESC FF before reading the end status and closing. Device status bytes are reduced to one
 * RESULT_ code, and failures are also kept in mLastError for write and init, which throw
 * IOException.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.co.dradania.caios.framework.device.BuildinPrinter;
import jp.co.dradania.caios.framework.device.DeviceCommon;
import jp.co.dradania.caios.framework.device.IocService;
import jp.co.dradania.caios.framework.device.LineDisplay;

/**
 * 内蔵プリンタ用制御クラス
 */
public class BuildinEx840 extends LinePrinterDeviceBase {
    /**
     * ESC, FF and GS build the commands sent by init, write and close.
     */
    private final static byte ESC = 0x1B;
    private final static byte FF = 0x0C;
    private final static byte FS = 0x1C;
    private final static byte GS = 0x1D;
    /**
     * Non-null only between a successful open and close; most methods test it to decide whether
     * the printer is open.
     */
    private BuildinPrinter mPrinter = null;
    /**
     * 0 or 1: set to 1 when the last non-empty write did not start with ESC FF, ESC J or ESC d,
     * telling close to send ESC FF first.
     */
    private int mbufferCnt = 0;
    /**
     * Only read and written through getBufferMax and setBufferMax in this class.
     */
    private int mBufferMax = 65;

    /**
     * コンストラクタ
     */
    public BuildinEx840() {
        // Fills the base-class tables that map character-set and page-mode choices to the
        // printer's numeric codes, starting with USA and PC437 selected.
        mCharacterSet = CharacterSet.CHARACTERSET_USA;
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_USA, 0);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_FRANCE, 1);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_GERMANY, 2);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_UK, 3);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK, 4);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SWEDEN, 5);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_ITALY, 6);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SPAIN, 7);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_JAPAN, 8);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_NORWAY, 9);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK2, 10);
        mPageMode = PageMode.PAGEMODE_PC437;
        mPageModeTbl.put(PageMode.PAGEMODE_PC437, 0); // 0:Code Page PC437
        mPageModeTbl.put(PageMode.PAGEMODE_KANA, 1); // 1:Katakana
        mPageModeTbl.put(PageMode.PAGEMODE_PC858, 19); // CodePage PC858
        mPageModeTbl.put(PageMode.PAGEMODE_PC720, 50); // CodePage PC720
        mPageModeTbl.put(PageMode.PAGEMODE_TIS620, 26); // CodePage TIS620
        mFeedLines = 4;
        // Single-entry line width where 0 means not yet known; getLineChars fills it on first use.
        mLineChars = new int[1];
        mLineChars[0] = 0;
    }

    /**
     * プリンタをオープンします。
     *
     * @return 戻り値 説明 100 正常終了 101 異常終了(オープン済みを含む) 103～107 ステータスエラー 114 スレーブデバイスが存在しません。
     */
    @Override
    public int open() {
        // A second open while already open fails without touching the device.
        if (null != mPrinter) {
            return RESULT_ERROR;
        }

        // BuildinPrinterのオープンと初期化
        int result = RESULT_SUCCESS;
        // getDeviceInstance supplies a new device for each open, so overriding it changes the
        // device used. A power status from open or initPrint maps to RESULT_POWERDOWN and any
        // other failure to RESULT_ERROR; a failed initPrint closes the device it opened.
        BuildinPrinter tmpprinter = getDeviceInstance();
        int tmp = tmpprinter.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
        if (tmp != 0) {
            Log.e(this.getClass().getSimpleName(), "open() error " + tmp);
            result = RESULT_ERROR;
            if (tmp == DeviceCommon.DEVICE_STAT_POWER) {
                result = RESULT_POWERDOWN;
            }
        } else {
            tmp = tmpprinter.initPrint();
            if (tmp != 0) {
                Log.e(this.getClass().getSimpleName(), "initPrint() error " + tmp);
                tmpprinter.close();
                result = RESULT_ERROR;
                if (tmp == DeviceCommon.DEVICE_STAT_POWER) {
                    result = RESULT_POWERDOWN;
                }
            }
        }
        if (result == RESULT_SUCCESS) {
            // mPrinter must be set before getStatus, which would otherwise return RESULT_UNOPENED.
            mPrinter = tmpprinter;
            mbufferCnt = 0;
            // ステータス取得
            mLastError = RESULT_SUCCESS;
            tmp = getStatus();
            // Only RESULT_PAPERJAM is recovered, by initCutter, and open still succeeds if that
            // works; a failed cutter reset or any other bad status closes the printer and fails
            // open.
            if (tmp == RESULT_PAPERJAM) {
                // カッターエラー時はカッターの初期化
                tmp = mPrinter.initCutter();
                if (tmp != 0) {
                    result = RESULT_ERROR;
                    if (tmp == DeviceCommon.DEVICE_STAT_POWER) {
                        result = RESULT_POWERDOWN;
                    }
                    close();
                }
            } else if (tmp != RESULT_SUCCESS) {
                close();
                result = tmp;
            }
        }

        return result;
    }

    /**
     * プリンタを初期化します。
     *
     * @exception IOException 正常終了以外の時の時に発生
     */
    @Override
    public void init() throws IOException {

        // Needs an open printer and a good status; otherwise the cause goes into mLastError and an
        // IOException is thrown.
        if (null == mPrinter) {
            mLastError = RESULT_UNOPENED;
            throw new IOException("The device is not open.");
        }

        int result = getStatus();
        if (result != RESULT_SUCCESS) {
            mLastError = result;
            throw new IOException();
        }

        // Called for its effect of filling mLineChars, which the margin calculation below reads.
        getLineChars();
        // Each multi-byte mode sends its own writes and sets the line display's power defaults
        // with its own three values; the display is opened and closed here each time.
        if (mMulticharMode == MultiCharMode.MULTICHARMODE_JISKANJI) {
            byte data[] = new byte[]{ };
            this.write(data);
            this.write(data);
            this.write(data);
            LineDisplay linedisplay = new LineDisplay();
            linedisplay.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
            linedisplay.setPowerDefault(3,1,3);
            linedisplay.close();
        } else if(mMulticharMode == MultiCharMode.MULTICHARMODE_BIG5) {
            byte data[] = new byte[]{ };
            this.write(data);
            this.write(data);
            this.write(data);
            LineDisplay linedisplay = new LineDisplay();
            linedisplay.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
            linedisplay.setPowerDefault(3,1,3);
            linedisplay.close();
        } else if(mMulticharMode ==  MultiCharMode.MULTICHARMODE_TIS620) {
            byte data[] = new byte[]{ };
            this.write(data);
            this.write(data);
            this.write(data);
            this.write(data);

            LineDisplay linedisplay = new LineDisplay();
            linedisplay.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
            linedisplay.setPowerDefault(1,1,5);
            linedisplay.close();
        } else if(mMulticharMode == MultiCharMode.MULTICHARMODE_SHIFTJIS) {
            byte data[] = new byte[]{ };
            this.write(data);
            this.write(data);
            this.write(data);
            this.write(data);

            LineDisplay linedisplay = new LineDisplay();
            linedisplay.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
            linedisplay.setPowerDefault(2,9,2);
            linedisplay.close();
        } else {
            byte data[] = new byte[]{ };
            this.write(data);
            this.write(data);
            this.write(data);
            this.write(data);

            LineDisplay linedisplay = new LineDisplay();
            linedisplay.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
            linedisplay.setPowerDefault(1,1,3);
            linedisplay.close();
        }

        byte data[] = new byte[]{ };
        this.write(data);
        this.write(data);
        // 左マージンの設定
        ByteArrayOutputStream bitmapData = new ByteArrayOutputStream();
        // The line width rounded up to even is compared with the characters per line, and the
        // spare characters times 6 give the margin. Example: mLineChars[0] 48 and mWidth 41 give w
        // 42 and lMargin 36. If either value is 0 or the line is not wider, the margin stays 0.
        int lMargin = 0;
        if (0 != mLineChars[0] && 0 != mWidth) {
            int w = mWidth + (mWidth % 2);
            if (mLineChars[0] > w) {
                lMargin = (mLineChars[0] - w) * 6;
            }
        }

        bitmapData.write(GS); // GS
        bitmapData.write((byte)'L'); //L

        // The margin goes low byte first after GS 'L'; 300 is sent as 44 then 1, and values of
        // 0xFFFF or more are clamped to 0xFF 0xFF.
        if (lMargin <= 0) {
            bitmapData.write(0);
            bitmapData.write(0);
        } else if (0xFFFF <= lMargin) {
            bitmapData.write(0xFF);
            bitmapData.write(0xFF);
        } else {
            bitmapData.write(lMargin % 256);// L
            bitmapData.write(lMargin / 256);// H
        }
        this.write(bitmapData.toByteArray());

        data = new byte[]{  }; // ダミーデータ
        this.write(data);
    }

    /**
     * プリンタをクローズします。
     *
     * @return 戻り値 説明 100 正常終了 101 異常終了 102 既にClose済み 114 スレーブデバイスが存在しません。
     */
    @Override
    public int close() {

        // Returns RESULT_UNOPENED when already closed, before any device access.
        if (null == mPrinter) {
            return RESULT_UNOPENED;
        }
        int result = RESULT_SUCCESS;
        // Pending data is ended with ESC FF. A power failure gives RESULT_POWERDOWN; other print
        // failures are replaced by the printer status when that is not success. mbufferCnt is
        // cleared either way.
        if (0 < mbufferCnt) {
            byte rdata[] = new byte[0x2];
            rdata[0] = ESC;
            rdata[1] = FF;
            int ret = mPrinter.print(rdata, rdata.length);
            if (ret != 0) {
                Log.e(this.getClass().getSimpleName(), "print() error " + ret);
                result = RESULT_ERROR;
                if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                    result = RESULT_POWERDOWN;
                } else {
                    int tmp = getStatus();
                    if (tmp != RESULT_SUCCESS) {
                        result = tmp;
                    }
                }
            }
            mbufferCnt = 0;
        }
        // The end status is read only when the flush went well, and any failure is kept in
        // mLastError.
        if (result == RESULT_SUCCESS) {
            result = getEndStatus();
        }
        if (result != RESULT_SUCCESS) {
            mLastError = result;
        }
        // The device is closed and mPrinter cleared even after an earlier failure, so the instance
        // always ends up closed; a failing device close overrides the result with RESULT_ERROR or
        // RESULT_POWERDOWN.
        int ret = mPrinter.close();
        if (ret != 0) {
            Log.e(this.getClass().getSimpleName(), "close() error " + ret);
            result = RESULT_ERROR;
            if (ret == DeviceCommon.DEVICE_STAT_POWER) {
                result = RESULT_POWERDOWN;
            }
        }
        mPrinter = null;
        return result;
    }

    /**
     * データを送信します。
     *
     * @param data 送信データ
     * @exception IOException 正常終了以外の時の時に発生
     */
    @Override
    public void write(byte[] data) throws IOException {

        // Throws when not open. mLastError is reset on each call, and zero-length data returns
        // without reaching the device.
        if (null == mPrinter) {
            mLastError = RESULT_UNOPENED;
            throw new IOException("The device is not open.");
        }
        mLastError = RESULT_SUCCESS;
        if (0 == data.length) {
            // データが0byteの場合は処理を行わない
            return;
        }
        int result = mPrinter.print(data, data.length);
        // A power failure throws at once; other print failures go on to the status check, whose
        // non-success code replaces RESULT_ERROR, and the throw at the end covers both.
        if (result != 0) {
            Log.e(this.getClass().getSimpleName(), "print() error " + result);
            mLastError = RESULT_ERROR;
            if (result == DeviceCommon.DEVICE_STAT_POWER) {
                mLastError = RESULT_POWERDOWN;
                throw new IOException();
            }
        }
        int status = getStatus();
        if (status != RESULT_SUCCESS) {
            mLastError = status;
        }
        final byte[] ESC_FF = new byte[] { ESC, FF };
        final byte[] ESC_J = new byte[] { ESC, 0x4A };
        final byte[] ESC_d = new byte[] { ESC, 0x64 };
        // byteEquals compares prefixes, so any data beginning with ESC FF, ESC J or ESC d, e.g.
        // {ESC, 'J', 10}, clears the pending flag; anything else sets it, even when the print
        // failed.
        if ( byteEquals(data, ESC_FF) ) {
            mbufferCnt = 0;
        } else if ( byteEquals(data, ESC_J) ) {
            mbufferCnt = 0;
        } else if ( byteEquals(data, ESC_d) ) {
            mbufferCnt = 0;
        } else {
            mbufferCnt = 1;
        }

        if (mLastError != RESULT_SUCCESS) {
            throw new IOException();
        }
    }

    /**
     * プリンタのステータスを取得します。
     *
     * @return 戻り値 説明 100 正常終了 101 異常終了 102 未オープン 103 カッターエラー 104 プリントヘッド限界温度エラー 105 ペーパーニアエンドスイッチ
     *         106 ペーパーエンドエラー 107 蓋オープン 114 スレーブデバイスが存在しません。
     */
    @Override
    public int getStatus() {
        // Reads four status bytes and returns the first condition found, in this order: data[1]
        // bits 0x04, 0x02, 0x01, then data[2] bits 0x02, 0x01; no bit set gives RESULT_SUCCESS. A
        // failed read gives RESULT_POWERDOWN for a power status, else RESULT_ERROR.
        if (null == mPrinter) {
            return RESULT_UNOPENED;
        }
        int result = RESULT_SUCCESS;
        byte data[] = new byte[]{ 0x0, 0x0, 0x0, 0x0 };
        int tmp = mPrinter.getStatus(data);
        if (tmp == 0) {
            if ((data[1] & 0x04) != 0) {
                // プリントヘッド限界温度エラー
                result = RESULT_PAPEREMPTY;
            } else if ((data[1] & 0x02) != 0) {
                // ペーパーニアエンドセンサ
                result = RESULT_HEADOPEN;
            } else if ((data[1] & 0x01) != 0) {
                // ペーパーエンドセンサ
                result = RESULT_OVERHEAT;
            } else if ((data[2] & 0x02) != 0) {
                // 蓋オープン
                result = RESULT_VPERROR;
            } else if ((data[2] & 0x01) != 0) {
                // カッターエラー
                result = RESULT_PAPERJAM;
            }
        } else {
            Log.e(this.getClass().getSimpleName(), "getStatus() error " + tmp);
            if (tmp == DeviceCommon.DEVICE_STAT_POWER) {
                result = RESULT_POWERDOWN;
            } else {
                result = RESULT_ERROR;
            }
        }
        return result;
    }

    /**
     * 一行の最大文字数を取得します。
     *
     * @return 一行の最大文字数
     */
    @Override
    public int[] getLineChars() {

        /* プリントデバイスのサービスからの情報取得 */
        if ( 0 == mLineChars[0] ) {
            // The width is looked up once and cached; a failed query leaves 0, so the next call
            // tries again. With no open printer the IOC service status (bit 0x08 of data[2]) is
            // used, otherwise the printer status (bit 0x08 of data[1]); a clear bit gives 48
            // characters, a set bit 32. The array returned is the field itself, so callers share
            // it.
            if ( null == mPrinter ) {
                // IOCサービスからの情報取得
                byte data[] = new byte[17];
                IocService iocService = new IocService();
                iocService.open(DeviceCommon.DEVICE_MODE_COMMON, DeviceCommon.DEVICE_HOST_LOCALHOST);
                int req;
                req = iocService.getStatus(data);
                iocService.close();
                if (req != 0) {
                    Log.e(this.getClass().getSimpleName(), "getLineChars()->IocService.getStatus() error " + req);
                } else {
                    byte paperType = (byte) (data[2] & 0x08);
                    if (paperType == 0) {
                        // 80mm
                        mLineChars[0] = 48;
                    } else {
                        // 58mm
                        mLineChars[0] = 32;
                    }
                }
            } else {
                // 本体からの情報取得
                byte data[] = new byte[]{ 0x0, 0x0, 0x0, 0x0 };
                int req;
                req = mPrinter.getStatus(data);
                if (req != 0) {
                    Log.e(this.getClass().getSimpleName(), "getLineChars()->BuildinPrinter.getStatus() error " + req);
                } else {
                    byte paperType = (byte) (data[1] & 0x08);
                    if (paperType == 0) {
                        // 80mm
                        mLineChars[0] = 48;
                    } else {
                        // 58mm
                        mLineChars[0] = 32;
                    }
                }
            }
        }
        return mLineChars;
    }

    /**
     * 文字コード変換用コンバータクラスの取得
     *
     * @return 文字コード変換用コンバータクラス
     * @see jp.co.dradania.caios.framework.device.lineprintertools.ConvertEx840
     */
    @Override
    public LinePrinterConvertBase getConverter() {
        // A converter already set in mLinePrinterConvert is returned as is; otherwise a new
        // ConvertEx840 is built on every call and not stored, using ISO-8859-1 for modes that are
        // not multi-byte.
        LinePrinterConvertBase result = mLinePrinterConvert;
        if ( null == result ) {
            String charset = "";
            switch(mMulticharMode) {
                case MULTICHARMODE_JISKANJI:
                    // マルチバイト文字用文字コード設定
                    charset = "";
                    break;
                case MULTICHARMODE_BIG5:
                    // マルチバイト文字用文字コード設定
                    charset = "";
                    break;
                case MULTICHARMODE_SHIFTJIS:
                    // マルチバイト文字用文字コード設定
                    charset = "";
                    break;
                case MULTICHARMODE_TIS620:
                    // マルチバイト文字用文字コード設定
                    charset = "";
                    break;
                default:
                    // 基本文字コード設定
                    charset = "ISO-8859-1";
                    break;
            }
            result = new ConvertEx840(charset);
        }
        return result;
    }

    /**
     * プリンタの終了ステータスを取得します。
     *
     * @return 戻り値 説明 100 正常終了 101 異常終了 102 未オープン 103 カッターエラー 104 プリントヘッド限界温度エラー 105 ペーパーニアエンドスイッチ
     *         106 ペーパーエンドエラー 107 蓋オープン 114 スレーブデバイスが存在しません。
     */
    public int getEndStatus() {
        // Same bit order and result mapping as getStatus, applied to the end-status bytes; close
        // reads it after the final flush.
        if (null == mPrinter) {
            return RESULT_UNOPENED;
        }
        int result = RESULT_SUCCESS;
        byte data[] = new byte[]{ 0x0, 0x0, 0x0, 0x0 };
        int tmp = mPrinter.getEndStatus(data);
        if (tmp != 0) {
            Log.e(this.getClass().getSimpleName(), "getEndStatus() error " + tmp);
            result = RESULT_ERROR;
            if (tmp == DeviceCommon.DEVICE_STAT_POWER) {
                result = RESULT_POWERDOWN;
            }
        } else {
            if ((data[1] & 0x04) != 0) {
                // プリントヘッド限界温度エラー
                result = RESULT_PAPEREMPTY;
            } else if ((data[1] & 0x02) != 0) {
                // ペーパーニアエンドセンサ
                result = RESULT_HEADOPEN;
            } else if ((data[1] & 0x01) != 0) {
                // ペーパーエンドセンサ
                result = RESULT_OVERHEAT;
            } else if ((data[2] & 0x02) != 0) {
                // 蓋オープン
                result = RESULT_VPERROR;
            } else if ((data[2] & 0x01) != 0) {
                // カッターエラー
                result = RESULT_PAPERJAM;
            }
        }
        return result;
    }

    /**
     * 送信バッファ量を設定します。
     *
     * @param bufferMax 送信バッファ量
     */
    public void setBufferMax(int bufferMax) {
        mBufferMax = bufferMax;
    }

    /**
     * 送信バッファ量を取得します。
     *
     * @return 送信バッファ量
     */
    public int getBufferMax() {
        return mBufferMax;
    }

    /**
     * カッターを初期化します。
     *
     * @return 戻り値 説明 100 正常終了 101 異常終了 102 既にClose済み 114 スレーブデバイスが存在しません。
     */
    public int initCutter() {

        // Returns RESULT_UNOPENED when closed, RESULT_POWERDOWN for a power status and
        // RESULT_ERROR for any other device failure.
        if (null == mPrinter) {
            return RESULT_UNOPENED;
        }
        int result = RESULT_SUCCESS;
        int tmp = mPrinter.initCutter();
        if (tmp != 0) {
            result = RESULT_ERROR;
            if (tmp == DeviceCommon.DEVICE_STAT_POWER) {
                result = RESULT_POWERDOWN;
            }
        }
        return result;
    }

    @Override
    public int setImage(byte[] data) {
        // Sends data through writeGraphic and maps the device status the same way as the other
        // calls.
        int result = RESULT_SUCCESS;
        int tmp = mPrinter.writeGraphic(data, data.length);
        if (tmp != 0) {
            result = RESULT_ERROR;
            if (tmp == DeviceCommon.DEVICE_STAT_POWER) {
                result = RESULT_POWERDOWN;
            }
        }
        return result;
    }

    /**
     * byte配列の一致チェック
     */
    protected static boolean byteEquals(byte[] in1, byte[] in2) {
        // Prefix test: true when in1 starts with every byte of in2, so longer data still matches
        // and an empty in2 matches anything; a shorter in1 gives false.
        if (in1.length < in2.length) {
            return false;
        }
        for (int i = 0; i < in2.length; i++) {
            if (in1[i] != in2[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Factory used by open, returning a new device object on each call.
     */
    protected BuildinPrinter getDeviceInstance() {
        return new BuildinPrinter();
    }
}
