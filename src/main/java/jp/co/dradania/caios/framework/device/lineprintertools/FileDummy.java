/*
 * Line printer device that sends print output to a sink chosen by the constructor instead of to
 * hardware. With a ContentResolver it writes to a device log through DeviceLogStream, with a
 * Context and name to an app-private file opened in append mode, and with an OutputStream to that
 * stream. Each constructor sets at most one sink, and open, close and write test the resolver
 * before the context, so only one path runs per instance. On the file path open must run before
 * write, and close flushes and closes the file.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jp.co.dradania.caios.framework.device.log.DeviceLogStream;

/**
 * ファイル出力ダミークラス
 */
public class FileDummy extends LinePrinterDeviceBase {

    //============================
    // Fields

    /** ファイル操作用コンテキスト */
    private Context mContext;
    
    /** デバイスログ出力用リゾルバ */
    private ContentResolver mContentResolver;

    /** 出力ファイル名 */
    private String mName;

    /** 出力ファイルストリーム */
    private FileOutputStream mOutput;

    /** 出力ストリーム */
    private OutputStream mOutputStream;


    //============================
    // Methods public

    /**
     * コンストラクタ
     */
    public FileDummy(Context context, String name) {
        // File path: mOutput stays null until open opens mName in the app's private storage.
        mContext = context;
        mContentResolver = null;
        mName = name;
        mOutputStream = null;

        // Every constructor sets the base-class mFeedLines to 1 and fills the conversion tables,
        // so all four variants start with the same settings.
        mFeedLines = 1;
        initTbl();
    }

    /**
     * コンストラクタ（デバイスログ出力用） 
     */
    public FileDummy(ContentResolver resolver) {
        // Log path: mContext stays null, so open, close and write only pass text or data to
        // DeviceLogStream under the name "printdummy".
        mContext = null;
        mContentResolver = resolver;
        mName = null;
        mOutputStream = null;

        mFeedLines = 1;
        initTbl();
    }

    /**
     * コンストラクタ
     */
    public FileDummy() {
        // With no sink, open and close return RESULT_SUCCESS and write drops the data without an
        // exception, because mContext and mOutputStream are both null.
        mContext = null;
        mContentResolver = null;
        mName = null;
        mOutputStream = null;

        mFeedLines = 1;
        initTbl();
    }

    /**
     * コンストラクタ
     */
    public FileDummy(OutputStream sourceStream) {
        // Stream path: write goes straight to sourceStream, but open and close neither open nor
        // close it, so the stream stays open after close.
        mContext = null;
        mContentResolver = null;
        mName = null;
        mOutputStream = sourceStream;

        mFeedLines = 1;
        initTbl();
    }

    /**
     * OPEN
     */
    @Override
    public int open() {
        int ret = RESULT_SUCCESS;

        // A resolver instance never touches files, and an instance with neither resolver nor
        // context gets RESULT_SUCCESS without doing anything.
        if (mContentResolver != null) {
            DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter Open ===");
        }
        else if (mContext != null) {
            if (mName != null) {
                try {
                    // MODE_APPEND keeps data already in the named file and adds new output after
                    // it.
                    mOutput = mContext.openFileOutput(mName, Context.MODE_APPEND);
                }
                catch (FileNotFoundException e) {
                    Log.e(getClass().getSimpleName(), "FileNotFoundException FileOutputStream");
                    ret = RESULT_ERROR;
                }
            }
            else {
                // A Context without a name cannot open a file. This also happens on a second open
                // after close, because close sets mName to null.
                ret = RESULT_ERROR;
            }
        }

        return ret;
    }

    /**
     * CLOSE
     */
    @Override
    public int close() {
        int ret = RESULT_SUCCESS;

        if (mContentResolver != null) {
            DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter Close ===");
        }
        else if (mContext != null) {
            // A null mOutput means open was never called or failed, so the result is
            // RESULT_UNOPENED.
            if (mOutput != null) {
                try {
                    mOutput.flush();
                }
                catch (IOException e) {
                    Log.e(getClass().getSimpleName(), "IOException flush");
                    ret = RESULT_ERROR;
                }
                // Close is still attempted when flush failed, so the handle is released; either
                // failure gives RESULT_ERROR.
                try {
                    mOutput.close();
                }
                catch (IOException e) {
                    Log.e(getClass().getSimpleName(), "IOException close");
                    ret = RESULT_ERROR;
                }
                mName = null;
            }
            else {
                ret = RESULT_UNOPENED;
            }
        }

        return ret;
    }

    /**
     * ファイル書き込み
     */
    public void write(byte[] data) throws IOException {
        if (mContentResolver != null) {
            DeviceLogStream.write(mContentResolver, "printdummy", data);
        }
        else if (mContext == null) {
            if (mOutputStream != null) {
                mOutputStream.write(data);
            }
        }
        else if (mOutput != null) {
            mOutput.write(data);
        }
        else {
            // Only a context instance whose file is not open reaches here. It is the one case
            // where this method throws by itself rather than through the underlying stream.
            Log.e(getClass().getSimpleName(), "The device is not open.");
            throw new IOException();
        }
    }

    /**
     * ステータス取得
     */
    public int getStatus() {
        // With no device to query, the status is always RESULT_SUCCESS; the resolver path only
        // logs that it was asked.
        if (mContentResolver != null) {
            DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter GetStatus ===");
        }
        int ret = RESULT_SUCCESS;
        return ret;
    }

    /**
     * 文字コード設定
     * @param code 文字コード
     */
    public boolean setCharacterSet(CharacterSet code) {
        // Each setter logs the requested value on the resolver path, then leaves the setting and
        // its return value to the base class.
        if (mContentResolver != null) {
            DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter SetCharacterSet(" + code + ") ===");
        }
        return super.setCharacterSet(code);
    }

    /**
     * 文字モード設定
     * @param mode 文字モード
     */
    public boolean setPageMode(PageMode mode) {
        if (mContentResolver != null) {
            DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter SetPageMode(" + mode + ") ===");
        }
        return super.setPageMode(mode);
    }

    /**
     * 倍角モード設定
     * @param mode 倍角モード
     */
    public boolean setMulticharMode(MultiCharMode mode) {
        if (mContentResolver != null) {
            DeviceLogStream.write(mContentResolver, "printdummy", "=== LinePrinter SetMulticharMode(" + mode + ") ===");
        }
        return super.setMulticharMode(mode);
    }

    /**
     * １行に印字できる文字数取得
     */ 
    public int[] getLineChars() {
        // Returns a one-element array holding 0 for every sink.
        int[] params = new int[1];
        int ret = 0;
        params[0] = ret;
        return params;
    }


    //============================
    // Property

    /**
     * 変換クラスを取得する
     */
    public LinePrinterConvertBase getConverter() {
        // Falls back to a new ConvertJournal when the base class holds no converter. The fallback
        // is not stored, so each such call returns a fresh instance.
        LinePrinterConvertBase convert = mLinePrinterConvert;
        if (convert == null) {
            convert = new ConvertJournal();
        }
        return convert;
    }


    //============================
    // Methods privates

    /**
     * 変換テーブル作成
     */
    private void initTbl() {
        // charset
        mCharacterSet = CharacterSet.CHARACTERSET_USA;
        // Sets the default character set to CHARACTERSET_USA and maps each CharacterSet value to a
        // number in the base-class table.
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_USA, 0x00);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_FRANCE, 0x01);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_GERMANY, 0x02);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_UK, 0x03);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK, 0x04);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SWEDEN, 0x05);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_ITALY, 0x06);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SPAIN, 0x07);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_JAPAN, 0x08);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_NORWAY, 0x09);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_DENMARK2, 0x0A);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_SPAIN2, 0x0B);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_LATINAMERICA, 0x0C);
        mCharacterSetTbl.put(CharacterSet.CHARACTERSET_KOREA, 0x0D);

        // page mode
        mPageModeTbl.put(PageMode.PAGEMODE_PC437, 0x00);
        // Maps each PageMode value to a number in the base-class page mode table. The numbers are
        // not consecutive, so a new mode needs its own entry here.
        mPageModeTbl.put(PageMode.PAGEMODE_KANA, 0x01);
        mPageModeTbl.put(PageMode.PAGEMODE_PC850, 0x02);
        mPageModeTbl.put(PageMode.PAGEMODE_PC860, 0x03);
        mPageModeTbl.put(PageMode.PAGEMODE_PC863, 0x04);
        mPageModeTbl.put(PageMode.PAGEMODE_PC865, 0x05);
        mPageModeTbl.put(PageMode.PAGEMODE_PC866, 0x11);
        mPageModeTbl.put(PageMode.PAGEMODE_PC852, 0x12);
        mPageModeTbl.put(PageMode.PAGEMODE_PC858, 0x13);
        mPageModeTbl.put(PageMode.PAGEMODE_WPC1253, 0x18);      // ギリシャ語(Windows)
        mPageModeTbl.put(PageMode.PAGEMODE_PC737, 0x1D);
        mPageModeTbl.put(PageMode.PAGEMODE_PC862, 0x20);
        mPageModeTbl.put(PageMode.PAGEMODE_WPC1257, 0x2E);      // バルト語(Windows)
        mPageModeTbl.put(PageMode.PAGEMODE_771, 0x2F);          // ロシア キリル文字
        mPageModeTbl.put(PageMode.PAGEMODE_PC720, 0x32);        // アラビア語(IBM)
        mPageModeTbl.put(PageMode.PAGEMODE_TIS620, 0x1A);       // タイ語
        mPageModeTbl.put(PageMode.PAGEMODE_USER, 0xFF);         // ユーザ定義
    }


}
