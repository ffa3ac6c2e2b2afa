/*
 * Journal log file type built on DeviceJournal that fixes the file prefix to "log_", the extension
 * to "txt" and the SD subfolder to "ej". The static helpers pass these same constants to the
 * DeviceJournal statics, so the files they list, copy or read use the same naming as an instance.
 * open also records the current width and multichar mode as header entries before the base class
 * opens the file.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.content.ContentResolver;

/**
 * ジャーナルログファイルクラス
 */
public class FileJournal extends DeviceJournal {


    //============================
    // Constractor

    /**
     * コンストラクタ
     */
    public FileJournal(ContentResolver resolver, String name) {
        // The naming is set right after the base constructor, so it is in place before any open.
        super(resolver, name);
        super.setPrefix(DEFAULT_PREFIX);
        super.setSuffix(DEFAULT_SUFFIX);
        super.setSubFolder(SUBFOLDER);
    }


    //============================
    // Const

    /** SD内保存先サブフォルダ名 */
    public static final String SUBFOLDER = "ej";

    /** 出力ファイルプレフィックス デフォルト値 */
    public static final String DEFAULT_PREFIX = "log_";

    /** 出力ファイルエクステンション デフォルト値 */
    public static final String DEFAULT_SUFFIX = "txt";

    /** ヘッダーキー：連番 */
    public static final String HEADERKEY_CONSECNUMBER = "CONSECNUMBER";

    /** ヘッダーキー：伝票番号 */
    public static final String HEADERKEY_INVOICENUMBER = "INVOICENUMBER";

    /** ヘッダーキー：伝票日付 */
    public static final String HEADERKEY_INVOICEDATE = "INVOICEDATE";

    /** ヘッダーキー：伝票時刻 */
    public static final String HEADERKEY_INVOICETIME = "INVOICETIME";

    /** ヘッダーキー：ユーザーコード */
    public static final String HEADERKEY_USERCODE = "USERCODE";

    /** ヘッダーキー：機種コード */
    public static final String HEADERKEY_PRTTYPE = "PRTTYPE";

    /** ヘッダーキー　自動データ：ラインプリンターAPI呼び出し時の印字幅 */
    public static final String HEADERKEY_AUTO_WIDTH = "_WIDTH";

    /** ヘッダーキー　自動データ：ラインプリンターAPI呼び出し時の倍角モード */
    public static final String HEADERKEY_AUTO_MULTICHARMODE = "_MULTICHARMODE";

    
    //============================
    // Methods public

    /**
     * ログファイル生成
     */
    @Override
    public int open() {
        // The values are taken at open time. Keys starting with an underscore are these automatic
        // entries, apart from the caller-set header keys above.
        setHeaderData(HEADERKEY_AUTO_WIDTH, String.valueOf(mWidth));
        setHeaderData(HEADERKEY_AUTO_MULTICHARMODE, mMulticharMode.toString());
        return super.open();
    }


    //============================
    // Methods static

    /**
     * 管理ファイル一覧を取得する
     */
    public static String[] getFileList(ContentResolver resolver) {
        // Lists by the default prefix and extension only; no instance name is involved.
        return DeviceJournal.getFileList(resolver, DEFAULT_PREFIX, DEFAULT_SUFFIX);
    }

    /**
     * 管理ファイル一覧取得、SDカードのファイル参照（参照先はdefaultパス）
     */
    public static String[] getFileListSd(ContentResolver resolver) {
        return DeviceJournal.getFileListSd(resolver, DEFAULT_PREFIX, DEFAULT_SUFFIX, SUBFOLDER);
    }

    /**
     * バイナリデータをログ形式にしてSDカードに出力する
     */
    public static boolean writeSd(final JournalData source) {
        return DeviceJournal.writeSd(source, DEFAULT_PREFIX, DEFAULT_SUFFIX, SUBFOLDER);
    }

    /**
     * ログファイルをSDカードにコピーする
     */
    public static boolean copySd(ContentResolver resolver, String name/*short*/) {
        return DeviceJournal.copySd(resolver, name, DEFAULT_PREFIX, DEFAULT_SUFFIX, SUBFOLDER);
    }

    /**
     * 最新のログファイルを取得する
     */
    public static JournalData getLastData(ContentResolver resolver) {
        return DeviceJournal.getLastData(resolver, DEFAULT_PREFIX, DEFAULT_SUFFIX, SUBFOLDER);
    }



}
