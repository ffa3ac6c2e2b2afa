/*
 * Drives a line thermal printer through a device object and the converter that device supplies.
 * open binds the device, the print calls turn text with embedded escape commands into byte chunks,
 * write sends those chunks, and close flushes what is left and releases the device. Plain text is
 * held in a shared buffer and goes out only when an escape command, a line break, a raw print or
 * close forces it, so one line of text can span several print calls. Device init runs once, on the
 * first print after each open. A cancel flag set by cancel() is checked before a print starts and
 * after each command is written. Every device result code passes through one mapping into the
 * RESULT_ constants.
 */
package jp.co.dradania.caios.framework.device;

import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.dradania.caios.framework.device.lineprintertools.BuildinEx840;
import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterConvertBase;
import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeAlignment;
import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeSymbology;
import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterConvertBase.BarCodeTextPosition;
import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterConvertBase.EscType;
import jp.co.dradania.caios.framework.device.lineprintertools.LinePrinterDeviceBase;
import jp.co.dradania.caios.framework.device.lineprintertools.NetworkPrinterInfo;
import jp.co.dradania.caios.framework.device.lineprintertools.PrinterInfo;
import jp.co.dradania.caios.framework.device.lineprintertools.PrinterInfo.ConnectType;
import jp.co.dradania.caios.framework.device.lineprintertools.PrinterInfo.DevModel;
import jp.co.dradania.caios.framework.device.lineprintertools.SerialPrinterInfo;

/**
 * CAIOSフレームワークでライン型のサーマルプリンタを操作するためのクラスです。<br>
 */
public class LinePrinter {

    /**
     * 成功を取得します。
     */
    public static final int RESULT_SUCCESS = 0;
    /**
     * エラーを取得します。
     */
    public static final int RESULT_ERROR = 1;
    /**
     * 未接続状態を取得します。
     */
    public static final int RESULT_UNOPENED = 2;
    /**
     * 用紙ジャムが発生したことを取得します。
     */
    public static final int RESULT_PAPERJAM = 3;
    /**
     * 用紙切れの状態であることを取得します。
     */
    public static final int RESULT_PAPEREMPTY = 4;
    /**
     * サーマルヘッドが開いていることを取得します。
     */
    public static final int RESULT_HEADOPEN = 5;
    /**
     * サーマルヘッドがオーバーヒートしていることを取得します。
     */
    public static final int RESULT_OVERHEAT = 6;
    /**
     * 印刷電圧がエラーの状態であることを取得します。
     */
    public static final int RESULT_VPERROR = 7;
    /**
     * プリンタがオフラインの状態であることを取得します。
     */
    public static final int RESULT_OFFLINE = 8;
    /**
     * 接続エラーであることを取得します。
     */
    public static final int RESULT_CONNECTERR = 9;
    /**
     * セキュリティエラーが発生したことを取得します。
     */
    public static final int RESULT_SECURITYERR = 10;
    /**
     * ビジー状態であることを取得します。
     */
    public static final int RESULT_BUSY = 12;
    /**
     * カッターエラーが発生したことを取得します。
     */
    public static final int RESULT_CUTTERERR = 13;
    /**
     * 電源OFFエラーが発生したことを取得します。
     */
    public static final int RESULT_POWERDOWN = 14;
    /**
     * バッファーフル状態であることを取得します。
     */
    public static final int RESULT_BUFFERFULL = 15;
    /**
     * キャンセルされたことを取得します。
     */
    public static final int RESULT_CANCEL = 16;

    /**
     * プリンターデバイスクラス<br>
     */
    private LinePrinterDeviceBase mDevice = null;

    /**
     * ESCシーケンスコンバートクラス<br>
     */
    private LinePrinterConvertBase mConvert = null;

    /**
     * 印刷文字列エリア<br>
     */
    private StringBuilder mText = null;

    /**
     * open後の初回印刷フラグ<br>
     */
    private boolean mFirst = true;

    /**
     * キャンセルフラグ<br>
     */
    private boolean mIsCancel = false;

    /**
     * キャンセルフラグ排他制御<br>
     */
    private Object mCancelLock = new Object();

    /**
     * プリンター接続後、印刷可能な状態にします。
     * @param device 接続するデバイスです。
     * @return 結果を取得します。接続ステータスを以下の定数値で取得します。
     * <ul>
     * <li>0（RESULT_SUCCESS）：成功を取得します。</li>
     * <li>1（RESULT_ERROR）：ユーザのエラーを取得します。</li>
     * <li>8（RESULT_OFFLINE）：プリンタがオフラインの状態であることを取得します。</li>
     * <li>9（RESULT_CONNECTERR）：接続エラーであることを取得します。</li>
     * <li>10（RESULT_SECURITYERR）： セキュリティエラーが発生したことを取得します。</li>
     * </ul>
     */
    public int open(LinePrinterDeviceBase device) {
        // Only one device can be bound at a time. A second open without a close in between is
        // refused, and the device already bound stays in place.
        if (mDevice != null) {
            // 2重Openエラー
            return RESULT_ERROR;
        }
        
        // The device's own code is converted first, and nothing is stored unless it maps to
        // RESULT_SUCCESS. After a failed open the object stays unopened, and open can be called
        // again.
        int response = resultConvert(device.open());
        if (response == RESULT_SUCCESS) {
            // Each session gets a fresh text buffer. 128 is only the starting capacity; the buffer
            // grows as text is appended.
            mText = new StringBuilder(128);
            mDevice = device;
            // The converter comes from the bound device, so how escapes become bytes depends on
            // which device was opened.
            mConvert = mDevice.getConverter();
            // Setting the first-print flag again makes the next non-empty print run device init
            // for this connection.
            mFirst = true;
            // A cancel requested before this open, or left over from an earlier session, is
            // dropped here. It therefore cannot abort the first print of the new session.
            synchronized (mCancelLock) {
                mIsCancel = false;
            }
        }
        // The converted device code is returned unchanged on failure too, e.g. a device code of
        // 108 gives RESULT_OFFLINE (8).
        return response;
    }

    /**
     * プリンター切断処理をします。
     * @return 結果で接続ステータスを以下の定数値で取得します。
     * <ul>
     * <li>0（RESULT_SUCCESS）：成功を取得します。</li>
     * <li>1（RESULT_ERROR）：ユーザのエラーを取得します。</li>
     * <li>2（RESULT_UNOPENED）：デバイスが接続されていません。引数のデバイスに誤りがあります。</li>
     * <li>8（RESULT_OFFLINE）：プリンタがオフラインの状態であることを取得します。</li>
     * <li>9（RESULT_CONNECTERR）：接続エラーであることを取得します。</li>
     * <li>10（RESULT_SECURITYERR）： セキュリティエラーが発生したことを取得します。</li>
     * </ul>
     */
    public int close() {
        int response = RESULT_SUCCESS;
        // With no bound device nothing is flushed or closed, no field changes, and the unopened
        // code is returned.
        if (mDevice == null) {
            return RESULT_UNOPENED;
        }

        // Text buffered by earlier print calls has not been sent yet. It is printed and ended with
        // a plain line break before the device closes, so trailing text without a line break is
        // not lost.
        if (mText.length() > 0) {
            List<byte[]> out = new ArrayList<byte[]>();
            out = mConvert.printNormal(out, mText.toString());
            out = mConvert.printCrLf(out);
            try {
                out = write(out);
            }
            catch (IOException e) {
                // A failed flush reports RESULT_ERROR unless the device's last error maps to
                // something more specific. For example, a last error of 104 turns it into
                // RESULT_PAPEREMPTY (4).
                response = RESULT_ERROR;

                int status = resultConvert(mDevice.getLastError());
                if (status != RESULT_SUCCESS) {
                    response = status;
                }
            }
        }

        // The device is closed even when the flush failed.
        int ret = resultConvert(mDevice.close());
        // The flush result takes priority over the close result. The close code is used only when
        // the flush succeeded or had nothing to send.
        if (ret != RESULT_SUCCESS && response == RESULT_SUCCESS) {
            response = ret;
        }
        // The fields are cleared on every path past the null check, so a later open is accepted
        // whatever close returned. The first-print flag is not touched here; open resets it.
        mDevice = null;
        mConvert = null;
        mText = null;
        return response;
    }

    /**
     * データ印刷処理をします。<br>
     * （プリンター規格必要ファイル参照）<br>
     * @param data ESCシーケンスを含むデータ文字列です。（CRLFは含みません）
     * @return 取得結果の定数で以下のステータスを返します。
     * <ul>
     * <li>0（RESULT_SUCCESS）：成功を取得します。</li>
     * <li>1（RESULT_ERROR）：ユーザのエラーを取得します。</li>
     * <li>2（RESULT_UNOPENED）：デバイスが接続されていません。引数のデバイスに誤りがあります。</li>
     * <li>3（RESULT_PAPERJAM）：用紙ジャムが発生したことを取得します。</li>
     * <li>4（RESULT_PAPEREMPTY）：用紙切れの状態であることを取得します。</li>
     * <li>5（RESULT_HEADOPEN）：サーマルヘッドが開いていることを取得します。</li>
     * <li>6（RESULT_OVERHEAT）：サーマルヘッドがオーバーヒートしていることを取得します。</li>
     * <li>7（RESULT_VPERROR）：印刷電圧がエラーの状態であることを取得します。</li>
     * <li>8（RESULT_OFFLINE）：プリンタがオフラインの状態であることを取得します。</li>
     * <li>9（RESULT_CONNECTERR）：接続エラーであることを取得します。</li>
     * <li>10（RESULT_SECURITYERR）： セキュリティエラーが発生したことを取得します。</li>
     * <li>12（RESULT_BUSY）：ビジー状態であることを取得します。</li>
     * <li>13（RESULT_CUTTERERR）：カッターエラーが発生したことを取得します。</li>
     * <li>14（RESULT_POWERDOWN）：電源OFFエラーが発生したことを取得します。</li>
     * <li>15（RESULT_BUFFERFULL）：ビッファーフル状態であることを取得します。</li>
     * <li>16（RESULT_CANCEL）：キャンセルされたことを取得します。</li>
     * </ul>
     */
    public int printNormal(String data) {
        // The early exits run in a fixed order: unopened comes before null data. An empty string
        // then succeeds without touching the device, the cancel flag or init.
        if (mDevice == null) {
            return RESULT_UNOPENED;
        }

        if (data == null) {
            return RESULT_ERROR;
        }

        if (data.length() == 0) {
            return RESULT_SUCCESS;
        }

        // A pending cancel stops this call before any output and is consumed, so the following
        // print call runs normally.
        synchronized (mCancelLock) {
            if (mIsCancel) {
                mIsCancel = false;
                return RESULT_CANCEL;
            }
        }

        int response = RESULT_SUCCESS;
        // Init runs once per open, on the first non-empty print. The flag is cleared only after
        // init succeeds, so a failed init is tried again on the next call.
        if (mFirst) {
            try {
                mDevice.init();
                mFirst = false;
            }
            catch (IOException e) {
                response = RESULT_ERROR;

                // If init fails, the call returns at once with RESULT_ERROR or the mapped last
                // error, and the data is neither parsed nor buffered.
                int status = resultConvert(mDevice.getLastError());
                if (status != RESULT_SUCCESS) {
                    response = status;
                }
                return response;
            }
        }

        // One chunk list is reused for every command. write() empties it after sending, so each
        // branch starts adding to an empty list.
        List<byte[]> out = new ArrayList<byte[]>();

        try {
            // On each pass the converter splits off the next piece of data. The code compares
            // element 0 with the escape types, uses element 1 as the piece itself, and takes
            // element 2 as the remainder that becomes data for the next pass. The loop ends once
            // the remainder is empty.
            for (int dataLen = data.length(); dataLen > 0; dataLen = data.length()) {
                List<String> outListS = mConvert.escSplit(data);
                // A split with fewer than three parts stops parsing while data is still non-empty.
                // The check after the loop reports that as RESULT_CANCEL.
                if (outListS.size() < 3) {
                    break;
                }
                String escType = outListS.get(0);
                // Almost every command branch first flushes buffered text and ends it with the
                // type-aware printCrLf. That way text written before a command is printed before
                // the command's own output.
                if (escType.equals(EscType.ESC_P.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    // The cut percentage defaults to 100 when element 3 of the analyzed token is
                    // empty. An empty argument gives cutPaper(out, 100), and an argument of 50
                    // gives cutPaper(out, 50).
                    int percentage = 100;
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    String num = outListA.get(3);
                    if (num.length() > 0) {
                        percentage = Integer.valueOf(num);
                    }
                    out = mConvert.cutPaper(out, percentage);
                    // Output is written right after each command, so commands already processed
                    // reach the printer even if a later one throws.
                    out = write(out);
                    // Parsing continues with the remainder the split returned, never with the
                    // consumed token.
                    data = outListS.get(2);
                    // Cancel is checked after each written command and consumed if set. The break
                    // leaves the remainder in data, so the call returns RESULT_CANCEL.
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_FP.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    // Unlike the plain cut, this cut first feeds the device's configured number of
                    // lines. The feed is skipped when that number is zero or negative.
                    int cnt = mDevice.getFeedLines();
                    if (cnt > 0) {
                        out = mConvert.feedLines(out, cnt);
                    }
                    int percentage = 100;
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    String num = outListA.get(3);
                    if (num.length() > 0) {
                        percentage = Integer.valueOf(num);
                    }
                    // The cut percentage follows the same default-of-100 rule as the plain cut.
                    out = mConvert.cutPaper(out, percentage);
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_SP.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    // The feed count comes from the device, not from the escape argument, just as
                    // in the feed-and-cut branch.
                    int cnt = mDevice.getFeedLines();
                    if (cnt > 0) {
                        out = mConvert.feedLines(out, cnt);
                    }
                    int percentage = 100;
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    String num = outListA.get(3);
                    if (num.length() > 0) {
                        percentage = Integer.valueOf(num);
                    }
                    out = mConvert.cutPaper(out, percentage);
                    // The same feed and cut as the branch above, followed by the stamp output, all
                    // sent in a single write.
                    out = mConvert.printStamp(out);
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_B.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    // The argument is used only when analysis returns at least one element and
                    // element 0 matches the split type. Otherwise only the flushed text is
                    // written. The same guard appears in the branches below.
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            // The bitmap number has no default, so element 3 must hold a decimal
                            // integer.
                            int bitmapNumber = Integer.valueOf(outListA.get(3));
                            out = mConvert.printBitmap(out, bitmapNumber);
                            mText.setLength(0);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_TL.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    // The top logo takes no argument, so its escape token is not analyzed.
                    out = mConvert.printTopLogo(out);
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_BL.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    // The bottom logo needs no argument either and is added straight after any
                    // flushed text.
                    out = mConvert.printBottomLogo(out);
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_SL.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    // The stamp is printed alone here, without the feed and cut of the stamp-cut
                    // branch.
                    out = mConvert.printStamp(out);
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_LF.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            // The line count defaults to 1 when the argument is empty; an argument
                            // of 3 feeds three lines.
                            int lines = 1;
                            String num = outListA.get(3);
                            if (num.length() > 0) {
                                lines = Integer.valueOf(num);
                            }
                            out = mConvert.feedLines(out, lines);
                            mText.setLength(0);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_UF.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            int cnt = 1;
                            String num = outListA.get(3);
                            if (num.length() > 0) {
                                cnt = Integer.valueOf(num);
                            }
                            // The count defaults to 1, as in the line feed, but is passed to
                            // feedUnits instead of feedLines.
                            out = mConvert.feedUnits(out, cnt);
                            mText.setLength(0);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_RF.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            int lines = 1;
                            String num = outListA.get(3);
                            if (num.length() > 0) {
                                lines = Integer.valueOf(num);
                            }
                            // The reverse feed uses the same default-of-1 rule as the forward
                            // feed.
                            out = mConvert.feedReverse(out, lines);
                            mText.setLength(0);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_E.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            // The payload at element 4 is sent as raw bytes. ISO-8859-1 maps each
                            // char from U+0000 to U+00FF to the single byte of the same value, so
                            // byte values written into the string pass through unchanged.
                            out.add(outListA.get(4).getBytes("ISO-8859-1"));
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_R.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            BarCodeSymbology symbology = null;
                            // The symbology code at element 4 is parsed as a decimal number and
                            // compared with the listed values. For example, 0x68 (104) selects
                            // BAR_JAN13; any other value leaves the symbology null.
                            switch (Integer.valueOf(outListA.get(4))) {
                            case 0x65:
                                symbology = BarCodeSymbology.BAR_UPCA;
                                break;
                            case 0x66:
                                symbology = BarCodeSymbology.BAR_UPCE;
                                break;
                            case 0x67:
                                symbology = BarCodeSymbology.BAR_JAN8;
                                break;
                            case 0x68:
                                symbology = BarCodeSymbology.BAR_JAN13;
                                break;
                            case 0x6a:
                                symbology = BarCodeSymbology.BAR_ITF;
                                break;
                            case 0x6b:
                                symbology = BarCodeSymbology.BAR_CODABAR;
                                break;
                            case 0x6c:
                                symbology = BarCodeSymbology.BAR_CODE39;
                                break;
                            case 0x6d:
                                symbology = BarCodeSymbology.BAR_CODE93;
                                break;
                            case 0x6e:
                                symbology = BarCodeSymbology.BAR_CODE128;
                                break;
                            default:
                                // なにもしない
                                break;
                            }
                            // Height is read from element 5 and width from element 6, while
                            // barCode() takes width before height.
                            int height = Integer.valueOf(outListA.get(5));
                            int width = Integer.valueOf(outListA.get(6));
                            BarCodeAlignment alignment = null;
                            // Alignment codes -3, -2 and -1 select right, center and left. Any
                            // other value leaves the alignment null.
                            switch (Integer.valueOf(outListA.get(7))) {
                            case -3:
                                alignment = BarCodeAlignment.BAR_RIGHT;
                                break;
                            case -2:
                                alignment = BarCodeAlignment.BAR_CENTER;
                                break;
                            case -1:
                                alignment = BarCodeAlignment.BAR_LEFT;
                                break;
                            default:
                                break;
                            }
                            BarCodeTextPosition mTextPosition = null;
                            // Text position codes -13, -12 and -11 select below, above and none.
                            // Other values leave the position null.
                            switch (Integer.valueOf(outListA.get(8))) {
                            case -13:
                                mTextPosition = BarCodeTextPosition.BAR_BELOW;
                                break;
                            case -12:
                                mTextPosition = BarCodeTextPosition.BAR_ABOVE;
                                break;
                            case -11:
                                mTextPosition = BarCodeTextPosition.BAR_NONE;
                                break;
                            default:
                                break;
                            }
                            String barCode = outListA.get(9);
                            // If any of the three codes was unknown, no bar code bytes are added,
                            // but the write below still sends any flushed text.
                            if ((symbology != null) &&
                                (alignment != null) &&
                                (mTextPosition != null)) {
                                out = mConvert.barCode(out, symbology, width, height, alignment, mTextPosition, barCode);
                            }
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_Q.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            BarCodeSymbology symbology = null;
                            // Only 0xc9 (201) is recognized as a 2D symbology here. Any other code
                            // skips the output.
                            switch (Integer.valueOf(outListA.get(4))) {
                            case 0xc9:
                                symbology = BarCodeSymbology.BAR_QRCODE;
                                break;
                            default:
                                // なにもしない
                                break;
                            }
                            // Module size, version, error level, mask pattern and data length come
                            // from elements 5 to 9 in that order, and each must be an integer.
                            int moduleSize = Integer.valueOf(outListA.get(5));
                            int version = Integer.valueOf(outListA.get(6));
                            int errorLevel = Integer.valueOf(outListA.get(7));
                            int maskPattern = Integer.valueOf(outListA.get(8));
                            int dataLength = Integer.valueOf(outListA.get(9));
                            BarCodeAlignment alignment = null;
                            // Unlike the bar code branch, an unknown alignment falls back to
                            // center, so alignment is never null. Only an unknown symbology or an
                            // empty payload skips the output.
                            switch (Integer.valueOf(outListA.get(10))) {
                            case -3:
                                alignment = BarCodeAlignment.BAR_RIGHT;
                                break;
                            case -1:
                                alignment = BarCodeAlignment.BAR_LEFT;
                                break;
                            default:
                                alignment = BarCodeAlignment.BAR_CENTER;
                                break;
                            }
                            String strCode = outListA.get(11);
                            if ((symbology != null) &&
                                (alignment != null) &&
                                (strCode.length() > 0)) {
                                out = mConvert.twoDimensionCode(out, symbology, moduleSize, version, errorLevel, maskPattern, dataLength, alignment, strCode);
                            }
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_DL.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            // Six integers at elements 4 to 9 are passed to ruledLine in order,
                            // and none of them has a default.
                            int positionS = Integer.valueOf(outListA.get(4));
                            int positionL = Integer.valueOf(outListA.get(5));
                            int direction = Integer.valueOf(outListA.get(6));
                            int width = Integer.valueOf(outListA.get(7));
                            int style = Integer.valueOf(outListA.get(8));
                            int color = Integer.valueOf(outListA.get(9));
                            out = mConvert.ruledLine(out, positionS, positionL, direction, width, style, color);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_FT.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            // The font number at element 3 has no default and must be an integer.
                            int number = Integer.valueOf(outListA.get(3));
                            out = mConvert.fontSelect(out, number);
                            mText.setLength(0);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_BB.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            // An element 2 equal to "|!" switches the background off; anything
                            // else switches it on. The number defaults to 0 when element 3 is
                            // empty.
                            boolean on = true;
                            if (outListA.get(2).equals("|!")) {
                                on = false;
                            }
                            int number = 0;
                            String num = outListA.get(3);
                            if (num.length() > 0) {
                                number = Integer.valueOf(num);
                            }
                            out = mConvert.background(out, on, number);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_H.toString())) {
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            // The string at element 4 is passed unchanged to the converter's
                            // receipt output.
                            String str = outListA.get(4);
                            out = mConvert.receipt(out, str);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_I.toString())) {
                    // 残り印刷文字列を取得
                    // なにもしない
                    data = outListS.get(2);
                }
                else
                if (escType.equals(EscType.ESC_D.toString())) {
                    // Of the command branches, only the line break and the two skip branches omit
                    // this flush. The skip branches drop their token with no flush, no write and
                    // no cancel check.
                    if (mText.length() > 0) {
                        out = mConvert.printNormal(out, mText.toString());
                        mText.setLength(0);
                        out = mConvert.printCrLf(out, escType);
                    }
                    List<String> outListA = mConvert.escAnalyze(outListS.get(1));
                    if (outListA.size() > 0) {
                        if (escType.equals(outListA.get(0))) {
                            boolean enableDev1 = false;
                            boolean enableDev2 = false;
                            boolean enableDev3 = false;

                            // The number is split into three flags by the bit values 4, 2 and 1.
                            // For example, 5 sets device 3 (5 - 4 = 1), leaves device 2 off and
                            // then sets device 1; 6 sets devices 3 and 2 only.
                            int number = 0;
                            String num = outListA.get(3);
                            if (num.length() > 0) {
                                number = Integer.valueOf(num);
                            }
                            if (number >= 4) {
                                enableDev3 = true;
                                number -= 4;
                            }
                            if (number >= 2) {
                                enableDev2 = true;
                                number -= 2;
                            }
                            if (number >= 1) {
                                enableDev1 = true;
                            }
                            // All three flags always go to deviceSelect, so a number of 0 or an
                            // empty argument sends all three as false.
                            out = mConvert.deviceSelect(out, enableDev1, enableDev2, enableDev3);
                        }
                    }
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_CRLF.toString())) {
                    // A line break prints the buffer even when it is empty, then calls the plain
                    // printCrLf without the escape type.
                    out = mConvert.printNormal(out, mText.toString());
                    mText.setLength(0);
                    out = mConvert.printCrLf(out);
                    out = write(out);
                    data = outListS.get(2);
                    synchronized (mCancelLock) {
                        if (mIsCancel) {
                            mIsCancel = false;
                            break;
                        }
                    }
                }
                else
                if (escType.equals(EscType.ESC_ERROR.toString())) {
                    // 残り印刷文字列を取得
                    data = outListS.get(2);
                }
                else {
                    // テキスト取得
                    mText.append(outListS.get(1));
                    // Any split type not matched above counts as plain text, and its element 1 is
                    // appended to the buffer. The text is not written here; it stays buffered past
                    // the end of this call until a command, a line break, a raw print or close
                    // flushes it.
                    data = outListS.get(2);
                }
            }
        } catch (IOException e) {
            // An IOException from any write or conversion ends parsing, and commands already
            // written stay printed. The code returned comes from the device's last error when that
            // maps to something other than success.
            response = RESULT_ERROR;

            int status = resultConvert(mDevice.getLastError());
            if (status != RESULT_SUCCESS) {
                response = status;
            }
        }
        // Success with data left over means the loop stopped early, through a cancel or a short
        // split, and both cases are reported as a cancel.
        if (response == RESULT_SUCCESS) {
            if (data.length() > 0) {
                response = RESULT_CANCEL;
            }
        }

        return response;
    }

    /**
     * データをコンバートせずにそのまま出力します。（プリンター規格必要ファイル参照）<br>
     * @param data 印刷データをそのまま出力したいときに使います。
     * @return 取得結果の定数で以下のステータスを返します。
     * <ul>
     * <li>0（RESULT_SUCCESS）：成功を取得します。</li>
     * <li>1（RESULT_ERROR）：ユーザのエラーを取得します。</li>
     * <li>2（RESULT_UNOPENED）：デバイスが接続されていません。引数のデバイスに誤りがあります。</li>
     * <li>3（RESULT_PAPERJAM）：用紙ジャムが発生したことを取得します。</li>
     * <li>4（RESULT_PAPEREMPTY）：用紙切れの状態であることを取得します。</li>
     * <li>5（RESULT_HEADOPEN）：サーマルヘッドが開いていることを取得します。</li>
     * <li>6（RESULT_OVERHEAT）：サーマルヘッドがオーバーヒートしていることを取得します。</li>
     * <li>7（RESULT_VPERROR）：印刷電圧がエラーの状態であることを取得します。</li>
     * <li>8（RESULT_OFFLINE）：プリンタがオフラインの状態であることを取得します。</li>
     * <li>9（RESULT_CONNECTERR）：接続エラーであることを取得します。</li>
     * <li>10（RESULT_SECURITYERR）： セキュリティエラーが発生したことを取得します。</li>
     * <li>12（RESULT_BUSY）：ビジー状態であることを取得します。</li>
     * <li>13（RESULT_CUTTERERR）：カッターエラーが発生したことを取得します。</li>
     * <li>14（RESULT_POWERDOWN）：電源OFFエラーが発生したことを取得します。</li>
     * <li>15（RESULT_BUFFERFULL）：ビッファーフル状態であることを取得します。</li>
     * <li>16（RESULT_CANCEL）：キャンセルされたことを取得します。</li>
     * </ul>
     */
    protected int printNormal(byte[] data) {
        // The same guards, cancel check and one-time init as the string version, in the same
        // order.
        if (mDevice == null) {
            return RESULT_UNOPENED;
        }

        if (data == null) {
            return RESULT_ERROR;
        }

        if (data.length == 0) {
            return RESULT_SUCCESS;
        }

        synchronized (mCancelLock) {
            if (mIsCancel) {
                mIsCancel = false;
                return RESULT_CANCEL;
            }
        }
        int response = RESULT_SUCCESS;
        if (mFirst) {
            try {
                mDevice.init();
                mFirst = false;
            }
            catch (IOException e) {
                response = RESULT_ERROR;

                int status = resultConvert(mDevice.getLastError());
                if (status != RESULT_SUCCESS) {
                    response = status;
                }
                return response;
            }
        }

        // Buffered text is flushed without a line break ahead of the raw bytes, so the bytes
        // follow it directly, and both go out in one write.
        List<byte[]> out = new ArrayList<byte[]>();
        if (mText.length() > 0) {
            out = mConvert.printNormal(out, mText.toString());
            mText.setLength(0);
        }
        // The caller's array is added as given, with no escape parsing.
        out.add(data);
        try {
            write(out);
        }
        catch (IOException e) {
            response = RESULT_ERROR;

            int status = resultConvert(mDevice.getLastError());
            if (status != RESULT_SUCCESS) {
                response = status;
            }
        }
        // Returns success, or an error code mapped from the device's last error if the write
        // threw.
        return response;
    }

    /**
     * データのコンバート後の出力で利用されます。<br>
     * @param in 印刷データを指定します。
     * @return 出力後にクリアした印刷データのリストを返します。
     * @throws IOException デバイスへの出力に失敗した場合
     */
    protected List<byte[]> write(List<byte[]> in) throws IOException {
        // Chunks go to the device in list order. If one write throws, the remaining chunks are not
        // sent and the list is not cleared.
        Iterator<byte[]> ite = in.iterator();
        while(ite.hasNext()) {
            mDevice.write(ite.next());
        }
        // The same list is cleared and returned, so callers can keep writing out = write(out) and
        // reuse it.
        in.clear();

        return in;
    }

    /**
     * 印刷ステータスを取得します。
     * @return 取得結果の定数で以下のステータスを返します。
     * <ul>
     * <li>0（RESULT_SUCCESS）：成功を取得します。</li>
     * <li>1（RESULT_ERROR）：ユーザのエラーを取得します。</li>
     * <li>2（RESULT_UNOPENED）：デバイスが接続されていません。引数のデバイスに誤りがあります。</li>
     * <li>3（RESULT_PAPERJAM）：用紙ジャムが発生したことを取得します。</li>
     * <li>4（RESULT_PAPEREMPTY）：用紙切れの状態であることを取得します。</li>
     * <li>5（RESULT_HEADOPEN）：サーマルヘッドが開いていることを取得します。</li>
     * <li>6（RESULT_OVERHEAT）：サーマルヘッドがオーバーヒートしていることを取得します。</li>
     * <li>7（RESULT_VPERROR）：印刷電圧がエラーの状態であることを取得します。</li>
     * <li>8（RESULT_OFFLINE）：プリンタがオフラインの状態であることを取得します。</li>
     * <li>9（RESULT_CONNECTERR）：接続エラーであることを取得します。</li>
     * <li>10（RESULT_SECURITYERR）： セキュリティエラーが発生したことを取得します。</li>
     * <li>12（RESULT_BUSY）：ビジー状態であることを取得します。</li>
     * <li>13（RESULT_CUTTERERR）：カッターエラーが発生したことを取得します。</li>
     * <li>14（RESULT_POWERDOWN）：電源OFFエラーが発生したことを取得します。</li>
     * <li>15（RESULT_BUFFERFULL）：ビッファーフル状態であることを取得します。</li>
     * </ul>
     */
    public int getStatus() {
        // Any exception from the device status call, not only an IOException, is swallowed and
        // reported as RESULT_ERROR.
        if (mDevice == null) {
            return RESULT_UNOPENED;
        }
        int response = RESULT_ERROR;
        try {
            response = resultConvert(mDevice.getStatus());
        } catch (Exception e) {
        }
        return response;
    }

    public void cancel() {
        // Only the flag is set here. A running printNormal sees it after the command it is
        // currently writing and stops; otherwise the next print call consumes it before any
        // output. The lock keeps this set from interleaving with the test-and-clear in the print
        // methods.
        synchronized (mCancelLock) {
            mIsCancel = true;
        }
    }

    /**
     * ユーザー任意のビットイメージ設定をします。<br>
     * （プリンター規格必要ファイル参照）<br>
     * 本メソッドは、イメージの番号指定で登録・更新処理に使用して下さい。
     * @param bitmapNumber イメージ番号を指定します。
     * @param data データファイルを渡すために、Bitmap型を使用します。
     * 
     * @return 取得結果の定数で以下のステータスを返します。
     * <ul>
     * <li>0（RESULT_SUCCESS）：成功を取得します。</li>
     * <li>1（RESULT_ERROR）：ユーザのエラーを取得します。</li>
     * <li>2（RESULT_UNOPENED）：デバイスが接続されていません。引数のデバイスに誤りがあります。</li>
     * <li>3（RESULT_PAPERJAM）：用紙ジャムが発生したことを取得します。</li>
     * <li>4（RESULT_PAPEREMPTY）：用紙切れの状態であることを取得します。</li>
     * <li>5（RESULT_HEADOPEN）：サーマルヘッドが開いていることを取得します。</li>
     * <li>6（RESULT_OVERHEAT）：サーマルヘッドがオーバーヒートしていることを取得します。</li>
     * <li>7（RESULT_VPERROR）：印刷電圧がエラーの状態であることを取得します。</li>
     * <li>8（RESULT_OFFLINE）：プリンタがオフラインの状態であることを取得します。</li>
     * <li>9（RESULT_CONNECTERR）：接続エラーであることを取得します。</li>
     * <li>10（RESULT_SECURITYERR）： セキュリティエラーが発生したことを取得します。</li>
     * <li>12（RESULT_BUSY）：ビジー状態であることを取得します。</li>
     * <li>13（RESULT_CUTTERERR）：カッターエラーが発生したことを取得します。</li>
     * <li>14（RESULT_POWERDOWN）：電源OFFエラーが発生したことを取得します。</li>
     * <li>15（RESULT_BUFFERFULL）：ビッファーフル状態であることを取得します。</li>
     * </ul>
     */
    public int setBitmap(int bitmapNumber, Bitmap data) {
        // The image is converted and then registered under the given number. This needs an open
        // device but not the first-print init.
        if (mDevice == null) {
            return RESULT_UNOPENED;
        }
        int response = RESULT_ERROR;
        try {
            byte[] out = mConvert.setBitmap(bitmapNumber, data);
            // The device's registration code is mapped as usual. An exception from the conversion
            // or the device leaves the result at RESULT_ERROR.
            response = resultConvert(mDevice.setImage(bitmapNumber, out));
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * ユーザー任意のビットイメージ設定をします。<br>
     * （プリンター規格必要ファイル参照）<br>
     * 本メソッドの引数はBitmap形式の配列で、配列の添え字が番号として登録されます。<br>
     *
     * @param data データファイルを渡すために、Bitmap形式の配列で受け渡します。
     * 
     * @return 結果を以下の定数値で取得します。
     * <ul>
     * <li>0（RESULT_SUCCESS）：成功を取得します。</li>
     * <li>1（RESULT_ERROR）：ユーザのエラーを取得します。</li>
     * <li>2（RESULT_UNOPENED）：デバイスが接続されていません。引数のデバイスに誤りがあります。</li>
     * <li>3（RESULT_PAPERJAM）：用紙ジャムが発生したことを取得します。</li>
     * <li>4（RESULT_PAPEREMPTY）：用紙切れの状態であることを取得します。</li>
     * <li>5（RESULT_HEADOPEN）：サーマルヘッドが開いていることを取得します。</li>
     * <li>6（RESULT_OVERHEAT）：サーマルヘッドがオーバーヒートしていることを取得します。</li>
     * <li>7（RESULT_VPERROR）：印刷電圧がエラーの状態であることを取得します。</li>
     * <li>8（RESULT_OFFLINE）：プリンタがオフラインの状態であることを取得します。</li>
     * <li>9（RESULT_CONNECTERR）：接続エラーであることを取得します。</li>
     * <li>10（RESULT_SECURITYERR）： セキュリティエラーが発生したことを取得します。</li>
     * <li>12（RESULT_BUSY）：ビジー状態であることを取得します。</li>
     * <li>13（RESULT_CUTTERERR）：カッターエラーが発生したことを取得します。</li>
     * <li>14（RESULT_POWERDOWN）：電源OFFエラーが発生したことを取得します。</li>
     * <li>15（RESULT_BUFFERFULL）：ビッファーフル状態であることを取得します。</li>
     * </ul>
     */
    public int setBitmap(Bitmap[] data) {
        // The whole array is converted into one byte block and registered with a single device
        // call.
        if (mDevice == null) {
            return RESULT_UNOPENED;
        }
        int response = RESULT_ERROR;
        try {
            byte[] out = mConvert.setBitmap(data);
            // As with the single-image version, any exception leaves RESULT_ERROR in place of a
            // mapped code.
            response = resultConvert(mDevice.setImage(out));
        } catch (Exception e) {
        }
        return response;
    }

    /**
     * 印刷機の情報を取得します。<br>
     * @return 印刷機の情報を取得します。
     */
    public static List<PrinterInfo> getPrinterInfo() {
        // This method is static and works without an open, building its own device objects.
        ArrayList<PrinterInfo> response = new ArrayList<PrinterInfo>();
        try {
            PrinterInfo printerInfo;
            // The built-in printer is probed by creating it, reading its line widths and closing
            // it again. A non-zero first width counts as the printer being present.
            BuildinEx840 buildinPrinter = new BuildinEx840();
            int[] width = buildinPrinter.getLineChars();
            buildinPrinter.close();
            if (width[0] != 0) {
                printerInfo = new PrinterInfo();
                printerInfo.setConnectType(ConnectType.CONNECTTYPE_BUILDIN);
                printerInfo.setDevModel(DevModel.DEVMODEL_EX841);
                response.add(printerInfo);
            }
            // Serial results and then network results are appended after the built-in entry, in
            // that order.
            SerialPrinterInfo serialPrinter = new SerialPrinterInfo();
            List<PrinterInfo> info = serialPrinter.search();
            response.addAll(info);
            NetworkPrinterInfo networkPrinter = new NetworkPrinterInfo();
            info = networkPrinter.search();
            response.addAll(info);
        } catch (Exception e) {
        }
        // An exception in any step stops the search. Entries found before it are still returned,
        // so the list may be partial or empty.
        return response;
    }

    /**
     * デバイスの結果コードを本クラスの結果定数に変換します。
     */
    protected int resultConvert(int in) {
        // Device codes 100 and 102 to 115 map to the constant 100 lower, e.g. 109 gives
        // RESULT_CONNECTERR (9). Code 111 is the exception: like 101 and any unlisted code, it
        // becomes RESULT_ERROR.
        int out = RESULT_SUCCESS;
        switch (in) {
        case 100:
            out = RESULT_SUCCESS;
            break;
        case 102:
            out = RESULT_UNOPENED;
            break;
        case 103:
            out = RESULT_PAPERJAM;
            break;
        case 104:
            out = RESULT_PAPEREMPTY;
            break;
        case 105:
            out = RESULT_HEADOPEN;
            break;
        case 106:
            out = RESULT_OVERHEAT;
            break;
        case 107:
            out = RESULT_VPERROR;
            break;
        case 108:
            out = RESULT_OFFLINE;
            break;
        case 109:
            out = RESULT_CONNECTERR;
            break;
        case 110:
            out = RESULT_SECURITYERR;
            break;
        case 112:
            out = RESULT_BUSY;
            break;
        case 113:
            out = RESULT_CUTTERERR;
            break;
        case 114:
            out = RESULT_POWERDOWN;
            break;
        case 115:
            out = RESULT_BUFFERFULL;
            break;
        default:
            out = RESULT_ERROR;
            break;
        }
        return out;
    }
}
