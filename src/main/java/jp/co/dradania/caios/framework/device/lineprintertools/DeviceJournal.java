/*
 * Buffers printed lines in memory and, on close, stores them with header and user records as one
 * byte image in the journal content provider. It also offers static helpers that list, read, copy
 * and export journal files, either through that provider or on external storage. A session runs:
 * construct with a resolver and base name, set prefix and suffix, open(), write() any number of
 * lines, optionally setHeaderData/setUserData, then close(). mFileName is set only between open
 * and close and doubles as the open flag, so readAll, getInputStream and delete refuse to act
 * while a session is open. makeFileName and makePattern apply the same character rule to every
 * file name the class builds or matches.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ジャーナル出力装置クラス
 ＜ジャーナルの出力先＞
 引数で設定されたファイル名に対し、「Prefix」を接頭辞として付加します。
 また、拡張子として「Suffix」を付与します。
 出力先はジャーナルプロバイダ（jp.co.dradania.caios.framework.database.journalprovider）です。
 setSdMode()を呼ぶと、外部ストレージ（「Subfolder」配下）のファイルを参照します。
 例） 引数
 ファイル名：ReceiptA
 Prefix：001_
 Subfolder：caios
 Suffix：dat
 ⇒ 001_ReceiptA.dat
 *
 * @see LinePrinterDeviceBase
 * @see LinePrinterConvertBase
 */
public class DeviceJournal extends LinePrinterDeviceBase {
    //============================================================================
    // Members
    //============================================================================

    /**
     * プロバイダ名定義
     */
    private static final String PROVIDER = "jp.co.dradania.caios.framework.database.journalprovider";

    /**
     * キャラクタセット定義
     */
    private static final String CHARSETNAME = "UTF-8";

    /**
     * ファイル名チェック正規表現定義
     */
    private static final String FILEPATTERN = "^[0-9a-zA-Z_\\-]+$";

    /*
     * メンバ
     * isSdはsetSdMode()実行時のみ、trueとする
     */
    /** ファイル参照先・SDカード有無     **/
    private boolean isSd = false;
    /**
     * コンテンツリゾルバ
     */
    private ContentResolver mContentResolver = null;
    /**
     * ジャーナルファイル名
     */
    private String mName = null;
    /**
     * ジャーナルファイル名Prefix
     */
    private String mFilePrefix = "";
    /**
     * ジャーナルファイル名Suffix
     */
    private String mFileSuffix = "";
    /**
     * サブフォルダ名
     */
    private String mSubFolder = "";
    /**
     * オープン中のファイル名（ファイルが開かれているかどうかのフラグを兼ねる）
     */
    private String mFileName = null;
    /**
     * ヘッダ情報
     */
    private TreeMap<String, String> mHeaderData = null;
    /**
     * ユーザ情報
     */
    private List<String> mUserData = null;
    /**
     * 書き込みバッファ
     */
    private ArrayList<byte[]> mWriteData = null;
    /**
     * 改行コード
     */
    private static final byte CR = '\r';
    /**
     * LF ends every stored line; CR is put before it only when isCRLF is true.
     */
    private static final byte LF = '\n';
    /**
     * Set by open() from the converter's line break and read by write() and close(), so every
     * record of one file uses the same line ending.
     */
    private boolean isCRLF;

    //============================================================================
    // Constructor
    //============================================================================
    // Constructor
    // 引数：コンテンツリゾルバ、ジャーナルファイル名
    // 戻値：なし
    // 機能：生成

    public DeviceJournal(ContentResolver contentResolver
            , String jName) {

        //コンテンツリゾルバ
        mContentResolver = contentResolver;
        //ファイル名
        mName = jName;
        //ヘッダ情報
        mHeaderData = new TreeMap<String, String>();
        //ユーザ情報
        mUserData = new ArrayList<String>();
    }

    //----------------------------------------------------------------------------
    // setSdMode
    // 引数：なし
    // 戻値：なし
    // 機能：ジャーナルファイル参照先をSdカードとする
    //----------------------------------------------------------------------------
    public void setSdMode() {
        // Only readAll, getInputStream and delete look at this flag; open/close still write
        // through the content provider, and delete refuses to run once it is set.
        isSd = true;
    }
    //============================================================================
    // Public methods
    //============================================================================

    //----------------------------------------------------------------------------
    // open
    // 引数：なし
    // 戻値：Device戻り値（100／101）
    // 機能：ファイルオープン。
    //----------------------------------------------------------------------------
    @Override
    public int open() {
        // open() only prepares state: it builds the file name, starts an empty line buffer and
        // picks the line ending; nothing reaches the provider until close().
        int response = RESULT_SUCCESS;

        // フラグチェック
        if (mFileName != null) {
            // A second open() without close() is rejected and leaves the current buffer untouched.
            return RESULT_ERROR;
        }

        // ファイル名を生成
        String fnm = makeFileName(mName, mFilePrefix, mFileSuffix);
        // makeFileName returns an empty string for any invalid part, e.g. a name containing a
        // space or a dot, so no session starts.
        if (fnm.length() == 0) {
            return RESULT_ERROR;
        }

        // ファイルを開く（オブジェクト生成）
        mFileName = fnm;
        // A fresh buffer per session; close() sets it back to null, which is what makes write()
        // fail outside a session.
        mWriteData = new ArrayList<byte[]>();

        // コンバータの改行コードが1バイトならLFのみとする
        isCRLF = true;
        // With no converter set, this builds a new default ConvertJournal, so the test below uses
        // the current multi-char mode.
        LinePrinterConvertBase converter = getConverter();
        List<byte[]> dmy = new ArrayList<byte[]>();
        dmy = converter.printCrLf(dmy);
        // Asks the converter to append its own line break to an empty list; if the first element
        // it adds is a single byte the file uses LF only, otherwise (including when nothing is
        // added) CR LF is kept.
        if (dmy.size() > 0 && dmy.get(0).length == 1) isCRLF = false;

        return response;
    }

    //----------------------------------------------------------------------------
    // close
    // 引数：なし
    // 戻値：Device戻り値（100／101／102）
    // 機能：ファイルクローズ
    //----------------------------------------------------------------------------
    @Override
    public int close() {
        int response = RESULT_SUCCESS;

        // フラグチェック
        if (mFileName == null) {
            // Closing a device that was never opened, or already closed, writes nothing.
            return RESULT_UNOPENED;
        }

        // ヘッダ情報、ユーザ情報、バッファをファイルに書き込み
        ByteArrayOutputStream wos = new ByteArrayOutputStream();
        // Builds the whole file image in memory in this order: an "S" line, one "H" line per
        // header entry, one "U" line per non-empty user entry, one "B"-prefixed record per
        // buffered line, and an "E" line. Example in CR LF mode with header {No=1}, user ["x"] and
        // write("abc"): S\r\n HNo=1\r\n Ux\r\n Babc\r\n E\r\n.
        try {
            // 開始文字column
            wos.write('S');
            // CR
            if (isCRLF) wos.write(CR);
            // NL
            wos.write(LF);

            // ヘッダ情報
            Iterator headerDatasIte = mHeaderData.entrySet().iterator();
            // mHeaderData is a TreeMap, so header lines come out sorted by key, not in the order
            // setHeaderData was called.
            while (headerDatasIte.hasNext()) {
                StringBuilder wBuff = new StringBuilder(32);
                Map.Entry headerData = ((Map.Entry) headerDatasIte.next());
                wBuff.append("H");
                wBuff.append(headerData.getKey());
                wBuff.append("=");
                wBuff.append(headerData.getValue());
                if (isCRLF) wBuff.append("\r");
                wBuff.append("\n");
                // Header and user lines are encoded as UTF-8 here, while buffered lines below are
                // copied as the raw bytes given to write().
                wos.write(wBuff.toString().getBytes(CHARSETNAME));
            }

            //ユーザ情報
            Iterator userDatasIte = mUserData.iterator();
            while (userDatasIte.hasNext()) {
                String userData = (String) userDatasIte.next();
                // Empty user strings produce no "U" line at all.
                if (userData.length() > 0) {
                    StringBuilder wBuff = new StringBuilder(32);
                    wBuff.append("U");
                    wBuff.append(userData);
                    if (isCRLF) wBuff.append("\r");
                    wBuff.append("\n");
                    wos.write(wBuff.toString().getBytes(CHARSETNAME));
                }
            }
            // バッファ
            for (byte buff[] : mWriteData) {
                // Each buffered entry already ends with a line break added by write(), so only the
                // "B" marker is prepended.
                wos.write('B');
                wos.write(buff);
            }


            // 終了文字
            wos.write('E');
            if (isCRLF) wos.write(CR);
            // NL
            wos.write(LF);
        } catch (UnsupportedEncodingException e) {
            Log.e(this.getClass().getSimpleName(), "UnsupportedEncodingException");
            // An encoding or write error does not stop the method; it falls through to flush and
            // close but skips the provider insert below.
            response = RESULT_ERROR;
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "IOException write");
            response = RESULT_ERROR;
        }
        try {
            wos.flush();
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "IOException flush");
            response = RESULT_ERROR;
        }

        // The image is handed to the provider in a single ContentValues entry under the key
        // "data".
        if (response == RESULT_SUCCESS && wos.size() > 0) {

            ContentValues wValues = new ContentValues();
            wValues.put("data", wos.toByteArray());
            // ファイルに書き出す
            try {
                Uri wUri;
                Uri.Builder wUriBuilder = new Uri.Builder();
                wUriBuilder.scheme("content");
                wUriBuilder.authority(PROVIDER);
                // Write and read paths use "/" plus the full file name, unlike delete(), which
                // uses "/FILE/".
                wUriBuilder.path("/" + mFileName);    // 最初のスラッシュ忘れずに
                wUri = wUriBuilder.build();

                // The Uri returned by insert is not checked; only an IllegalArgumentException
                // turns into RESULT_ERROR.
                mContentResolver.insert(
                        wUri,
                        wValues);
            } catch (IllegalArgumentException e) {
                response = RESULT_ERROR;
            }
        }
        try {
            wos.close();
            // Dropping the buffer here makes any later write() throw until open() is called again.
            mWriteData = null;
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "IOException close");
            response = RESULT_ERROR;
        }

        // フラグクリア
        mFileName = null;
        // mFileName has been cleared whatever the outcome, so a failed close still ends the
        // session and the buffered lines are not kept for a retry.
        return response;
    }

    //----------------------------------------------------------------------------
    // write
    // 引数：書き込みデータ
    // 戻値：なし
    // 機能：書き込みバッファに1行分のデータを追加（行末に改行が無ければ付加）
    //       改行のみのデータは追加しない
    //----------------------------------------------------------------------------
    @Override
    public void write(byte[] data) throws IOException {
        // Writing outside an open session throws IOException, since mWriteData only exists between
        // open() and close().
        if (mWriteData == null) {
            Log.e(this.getClass().getSimpleName(), "The device is not open.");
            throw new IOException();
        }

        // Empty arrays are ignored. Non-empty data is stored as one record that ends with a line
        // break, adding one when the data lacks a trailing LF.
        if (data.length > 0) {
            ByteArrayOutputStream wOut = new ByteArrayOutputStream();
            int dataLen = data.length;
            // Longer data is kept whole, and a line break is added only if the last byte is not
            // LF. Example in CR LF mode: "abc" becomes "abc\r\n", while "abc\n" is stored
            // unchanged.
            if (dataLen > 2) {
                wOut.write(data);
                if (data[dataLen - 1] != LF) {
                    if (isCRLF) wOut.write(CR);
                    wOut.write(LF);
                }
                mWriteData.add(wOut.toByteArray());
            } else if (dataLen == 2) {
                // Two-byte data that starts with CR (such as a bare "\r\n") is dropped as an empty
                // line. "ab" becomes "ab\r\n" and "a\n" is kept as is.
                if (data[0] != CR) {
                    wOut.write(data);
                    if (data[1] != LF) {
                        if (isCRLF) wOut.write(CR);
                        wOut.write(LF);
                    }
                    mWriteData.add(wOut.toByteArray());
                }
            } else if (dataLen == 1) {
                // A lone LF is dropped as an empty line; any other single byte, e.g. "a", becomes
                // "a\r\n" in CR LF mode or "a\n" in LF mode.
                if (data[0] != LF) {
                    wOut.write(data);
                    if (isCRLF) wOut.write(CR);
                    wOut.write(LF);
                    mWriteData.add(wOut.toByteArray());
                }
            } else {
                wOut.write(data);
                if (isCRLF) wOut.write(CR);
                wOut.write(LF);
                mWriteData.add(wOut.toByteArray());
            }
        }
    }

    //----------------------------------------------------------------------------
    // getStatus
    // 引数：なし
    // 戻値：Device戻り値（100／102）
    // 機能：状態取得
    //----------------------------------------------------------------------------
    @Override
    public int getStatus() {
        // Reports only whether a base name was given to the constructor, not whether a session is
        // open.
        return (mName == null) ? RESULT_UNOPENED : RESULT_SUCCESS;
    }

    //----------------------------------------------------------------------------
    // getLineChars
    // 引数：無し
    // 戻り値：0
    // 機能：プリンタの印字可能文字数を返す。
    //----------------------------------------------------------------------------
    @Override
    public int[] getLineChars() {
        // A one-element array holding zero characters per line.
        int[] response = {0};
        return response;
    }

    //----------------------------------------------------------------------------
    // getConverter
    // 引数：なし
    // 戻値：LinePrinterConvertBaseオブジェクト（未設定時はConvertJournal）
    // エラー時に返すもの：なし
    // 機能：LinePrinterConvertBaseオブジェクトの取得／アクセス
    //----------------------------------------------------------------------------
    @Override
    public LinePrinterConvertBase getConverter() {// mLinePrinterConvertが未設定ならConvertJournalを生成して返す
        // An explicitly set converter is returned as is. Without one, a new ConvertJournal is
        // built on every call and never stored.
        LinePrinterConvertBase response = mLinePrinterConvert;

        // The default ConvertJournal encodes as UTF-8 and gets a check charset chosen from
        // mMulticharMode. Example: MULTICHARMODE_SHIFTJIS selects "MS932", and any mode not listed
        // falls back to "ISO-8859-1".
        if (mLinePrinterConvert == null) {
            // プリンターコンバータクラスのデフォルトはConvertJournal

            ConvertJournal wResponse = new ConvertJournal(CHARSETNAME);

            // ConvertJournalに多バイト文字セットを閾値としてセットする
            if (mMulticharMode == MultiCharMode.MULTICHARMODE_JISKANJI) {
                // MULTICHARMODE_JISKANJI is mapped to the "GB2312" charset name.
                wResponse.setCheckCharsetName("GB2312");
            } else if (mMulticharMode == MultiCharMode.MULTICHARMODE_BIG5) {
                wResponse.setCheckCharsetName("BIG5");
            } else if (mMulticharMode == MultiCharMode.MULTICHARMODE_SHIFTJIS) {
                wResponse.setCheckCharsetName("MS932");
            } else if (mMulticharMode == MultiCharMode.MULTICHARMODE_TIS620) {
                wResponse.setCheckCharsetName("TIS620");
            } else {
                wResponse.setCheckCharsetName("ISO-8859-1");
            }
            response = wResponse;
        }

        // LinePrinterConvertBaseオブジェクトを返す
        return response;
    }

    //----------------------------------------------------------------------------
    // delete
    // 引数：なし
    // 戻値：Device戻り値（100／101／109）
    // エラー時に返すもの：なし
    // 機能：ジャーナルファイルの削除。
    // メモ：
    // ①setSdMode()実行時（SDカード参照時）は削除しない
    //----------------------------------------------------------------------------
    public int delete() {
        // delete() removes the stored file through the provider and works only while closed and
        // not in SD mode.
        int response;
        Uri wUri;
        Uri.Builder wUriBuilder;

        // フラグチェック
        if (mFileName != null) {
            //オープンされている
            return RESULT_ERROR;
        }

        // In SD mode nothing is deleted and RESULT_ERROR is returned.
        if (isSd) {
            //メモリカードが対象
            return RESULT_ERROR;
        }
        response = RESULT_SUCCESS;

        // ファイル名を生成
        String fnm = makeFileName(mName, mFilePrefix, mFileSuffix);
        if (fnm.length() == 0) {
            return RESULT_ERROR;
        }

        wUriBuilder = new Uri.Builder();
        wUriBuilder.scheme("content");
        wUriBuilder.authority(PROVIDER);
        wUriBuilder.path("/FILE/" + fnm);    // 最初のスラッシュ忘れずに
        wUri = wUriBuilder.build();

        try {
            int result;
            result = mContentResolver.delete(wUri, null, null);
            // A delete that removes zero rows, e.g. because the file does not exist, is reported
            // as RESULT_ERROR.
            if (result == 0) {
                response = RESULT_ERROR;
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the resolver is reported as RESULT_CONNECTERR
            // rather than RESULT_ERROR.
            response = RESULT_CONNECTERR;
        }

        return response;
    }

    //----------------------------------------------------------------------------
    // getLastData
    // ＜引数＞
    // ／ contentResolver コンテンツリゾルバ
    // ／ filePrefix ファイル名の接頭辞
    // ／ fileSuffix ファイル名の接尾辞
    // ＜戻値＞
    // ／ 正常時はファイル名降順で最初にデータのあるファイルの最後のデータ
    // ／ 異常時は空データ
    // ＜エラー時に返すもの＞
    // ／ 空のJournalDataオブジェクト
    // ＜機能＞
    // ／ 本体の最後のジャーナルデータを取得
    //----------------------------------------------------------------------------
    public static JournalData getLastData(
            ContentResolver contentResolver
            , String filePrefix
            , String fileSuffix
    ) {
        int flCount;
        // getFileList returns base names with prefix and suffix stripped, in ascending order, so
        // walking from the end visits the highest name first.
        String[] flArray = getFileList(contentResolver, filePrefix, fileSuffix);
        flCount = flArray.length;

        if (flCount > 0) {
            for (int flPntr = flCount - 1; flPntr >= 0; flPntr--) {
                // Each base name is read back through a FileJournal given the same prefix and
                // suffix, so it can rebuild the full provider file name.
                FileJournal wFlJornal = new FileJournal(contentResolver, flArray[flPntr]);
                wFlJornal.setPrefix(filePrefix);
                wFlJornal.setSuffix(fileSuffix);
                JournalData wJnlData = wFlJornal.readAll();
                // Files that read back with no records are skipped. The first file with data wins,
                // and its JournalData is returned positioned on its last record.
                if (wJnlData.getCount() > 0) {
                    //最後のデータを返す
                    wJnlData.moveToLast();
                    return wJnlData;
                }
            }
        }
        //データ無し
        return new JournalData();
    }

    //----------------------------------------------------------------------------
    // getLastData
    // ＜引数＞
    // ／ contentResolver   : 本体のコンテンツプロバイダ問い合わせオブジェクト
    // ／ filePrefix        : ファイル名の接頭辞
    // ／ fileSuffix        : ファイル名の接尾辞
    // ／ subFolder         : 外部ストレージ（SDカード）検索対象サブフォルダ（本体は無視）
    // ＜戻値＞
    // ／ 正常時はファイル名降順で最初にデータのあるファイルの最後のデータ
    // ／ 異常時は空データ
    // ＜エラー時に返すもの＞
    // ／ 空のJournalDataオブジェクト
    // ＜機能＞
    // ／ 本体/外部ストレージから最後のジャーナルデータを取得（同名ファイルは本体優先）
    //----------------------------------------------------------------------------
    public static JournalData getLastData(
            ContentResolver contentResolver
            , String filePrefix
            , String fileSuffix
            , String subFolder
    ) {
        //本体データ取得
        String[] flArray = getFileList(contentResolver, filePrefix, fileSuffix);
        //外部ストレージのデータ取得
        String[] flArraySd = getFileListSd(contentResolver, filePrefix, fileSuffix, subFolder);

        //判定
        HashMap<String, Boolean> fileListAll = new HashMap<String, Boolean>();
        String fName;
        for (int wPnt = 0; wPnt < flArray.length; wPnt++) {
            fName = flArray[wPnt];
            // Provider names go in first with the value false, meaning read from the provider.
            fileListAll.put(fName, false);
        }
        for (int wPnt = 0; wPnt < flArraySd.length; wPnt++) {
            fName = flArraySd[wPnt];
            // An SD name is added with true only when the provider has no file of that name, so
            // the provider copy takes precedence. Example: provider ["A","B"] and SD ["B","C"]
            // give {A=false, B=false, C=true}.
            if (!fileListAll.containsKey(fName)) {
                //存在しないもののみ追加
                fileListAll.put(fName, true);
            }
        }

        ArrayList<String> keyList = new ArrayList<String>();
        keyList.addAll(fileListAll.keySet());
        // The merged names are read in descending order; the example above is read as C, B, A.
        Collections.sort(keyList, new DescComparator());    // ファイル名降順

        FileJournal wFlJornal;
        for (String wName : keyList) {
            wFlJornal = new FileJournal(contentResolver, wName);
            // Only names found on the SD side alone switch their reader to SD mode.
            if (fileListAll.get(wName)) {
                //外部ストレージ（メモリカード）の場合のみ
                wFlJornal.setSdMode();
            }
            wFlJornal.setPrefix(filePrefix);
            wFlJornal.setSuffix(fileSuffix);
            // The subfolder is passed to every reader but is used only by readers in SD mode.
            wFlJornal.setSubFolder(subFolder);
            JournalData wJnlData = wFlJornal.readAll();
            if (wJnlData.getCount() > 0) {
                //最後のデータを返す
                wJnlData.moveToLast();
                return wJnlData;
            }
        }
        //データ無し
        return new JournalData();
    }

    //============================================================================
    // Protected methods
    //============================================================================

    //----------------------------------------------------------------------------
    // makeFileName
    // 引数：ジャーナルファイル名、Prefix、Suffix
    // 戻値：ファイル名（不正時は空文字列）
    // エラー時に返すもの：空文字列
    // 機能：Prefix、name、Suffixからファイル名を組み立てる
    //----------------------------------------------------------------------------
    protected static String makeFileName(String inName, String inPrefix, String inSuffix) {
        // Any failed check returns this empty string, which callers treat as an invalid name.
        String response = "";

        Pattern wPattern;
        Matcher wMatcher;

        // Prefixのチェック
        if (inPrefix.length() > 0) {
            // Prefix and suffix may be empty. When present they must consist only of ASCII
            // letters, digits, underscore or hyphen; for example "001_" passes and "001." fails.
            wPattern = Pattern.compile(FILEPATTERN);
            wMatcher = wPattern.matcher(inPrefix);
            if (!wMatcher.find()) {    // 使用できない文字が含まれる場合
                return response;
            }
        }

        // Suffixのチェック
        if (inSuffix.length() > 0) {
            wPattern = Pattern.compile(FILEPATTERN);
            wMatcher = wPattern.matcher(inSuffix);
            if (!wMatcher.find()) {    // 使用できない文字が含まれる場合
                return response;
            }
        }

        // ファイル名のチェック
        if (inName.length() > 0) {
            // Unlike prefix and suffix, the base name must be non-empty, and it follows the same
            // character rule.
            wPattern = Pattern.compile(FILEPATTERN);
            wMatcher = wPattern.matcher(inName);
            if (!wMatcher.find()) {    // 使用できない文字が含まれる場合
                return response;
            }
        } else {    // ファイル名未設定
            return response;
        }

        // ファイル名チェック
        StringBuilder wName = new StringBuilder();
        wName.append(inPrefix);
        wName.append(inName);
        // The dot is added only when a suffix exists: "001_" + "ReceiptA" + ".dat" gives
        // "001_ReceiptA.dat", and an empty suffix gives "001_ReceiptA".
        if (inSuffix.length() > 0) {
            wName.append(".");
            wName.append(inSuffix);
        }
        // The assembled name must also match the same pattern that getFileList and getFileListSd
        // use to recognise journal files.
        Pattern wPatternLlg = makePattern(inPrefix, inSuffix);
        Matcher wMatcherLlg = wPatternLlg.matcher(wName);
        if (!wMatcherLlg.find()) {
            //正規表現不正
            return response;
        }

        // Prefix + ファイル名 (+ "." + Suffix)
        response = wName.toString();

        return response;
    }

    //----------------------------------------------------------------------------
    // makePattern
    // 引数：ファイル名Prefix、Suffix
    // 戻値：Pattern
    // エラー時に返すもの：なし
    // 機能：ジャーナルファイル名のPatternを生成
    //----------------------------------------------------------------------------
    protected static Pattern makePattern(String inPrefix, String inSuffix) {

        StringBuilder wPattern = new StringBuilder();
        // 先頭文字列
        wPattern.append("^");
        // Prefix and suffix are inserted into the regex text as they are, without quoting.
        // Example: "001_" and "dat" give ^001_[0-9a-zA-Z_\-]+\.dat$.
        wPattern.append(inPrefix);
        // ファイル名
        wPattern.append("[0-9a-zA-Z_\\-]+");
        if (inSuffix.length() > 0) {
            wPattern.append("\\.");
            wPattern.append(inSuffix);
        }
        wPattern.append("$");

        //正規表現
        Pattern wPatternLlg = Pattern.compile(wPattern.toString());
        return wPatternLlg;
    }

    //----------------------------------------------------------------------------
    // setHeaderData
    // 引数：キー名、キー情報
    // 戻値：なし
    // 機能：ヘッダ情報の追加
    //----------------------------------------------------------------------------
    public void setHeaderData(String key, String val) {
        // Setting an existing key replaces its value. The map is written by close(), so values
        // must be set before close to appear in the file.
        mHeaderData.put(key, val);
    }

    public String getHeaderData(String key) {
        return mHeaderData.get(key);
    }

    //----------------------------------------------------------------------------
    // setUserData
    // 引数：ユーザ情報リスト
    // 戻値：なし
    // 機能：ユーザ情報の設定（nullの場合は空リスト）
    //----------------------------------------------------------------------------
    public void setUserData(List<String> userData) {
        // A null list is replaced by an empty one. The caller's list is kept by reference, so
        // changes made to it before close() appear in the output.
        if (userData == null) {
            userData = new ArrayList<String>();
        }
        mUserData = userData;
    }

    public List<String> getUserData() {
        return mUserData;
    }

    //----------------------------------------------------------------------------
    // setPrefix
    // 引数：ファイル名接頭辞
    // 戻値：なし
    //   機能：ファイル名先頭接頭辞
    //----------------------------------------------------------------------------
    public void setPrefix(String filePrefix) {
        // The prefix is read when open, delete, readAll or getInputStream builds a name, so it
        // must be set before those calls.
        mFilePrefix = filePrefix;
    }

    //----------------------------------------------------------------------------
    // setSuffix
    // 引数：ファイル名接尾辞
    // 戻値：なし
    // 機能：ファイル名接尾辞（拡張子）
    //----------------------------------------------------------------------------
    public void setSuffix(String fileSuffix) {
        mFileSuffix = fileSuffix;
    }

    //----------------------------------------------------------------------------
    // setSubFolder
    // 引数：サブフォルダ名
    // 戻値：なし
    // 機能：ジャーナルファイル参照先サブフォルダ(外部ストレージ配下。サブフォルダ名だけを指定)
    //       未設定＝外部ストレージ直下
    //----------------------------------------------------------------------------
    public void setSubFolder(String subFolder) {
        // The name is taken relative to the external storage root and used only on SD paths. An
        // empty value means the root itself.
        mSubFolder = subFolder;
    }

    //============================================================================
    // Static methods
    //============================================================================

    //----------------------------------------------------------------------------
    // getFileList
    // ＜引数＞
    // ／ コンテンツリゾルバ、先頭文字列、終端文字列
    // ＜戻値＞
    // ／ ファイル名リスト
    // ＜エラー時に返すもの＞
    // ／ 空リスト
    // ＜機能＞
    // ／ ファイル名一覧を取得する。ファイルリスト
    // ＜メモ＞
    // ／先頭文字列、終端文字列で正規表現で対象ファイルが判断される。先頭文字列、
    //  終端文字列とも未指定はすべて対象ファイルとみなす。
    //----------------------------------------------------------------------------
    public static String[] getFileList(
            ContentResolver contentResolver
            , String filePrefix
            , String fileSuffix) {

        // The TreeSet removes duplicate names and keeps them in ascending order for the result
        // array.
        TreeSet<String> response = new TreeSet<String>();

        int wFileNameIndex;
        int wFileCount;
        Uri.Builder wUriBilder;
        Uri wUri;
        Cursor wCursor;
        Pattern wPatternLlg;
        Matcher wMatcherLlg;

        // URI
        wUriBilder = new Uri.Builder();
        wUriBilder.scheme("content");
        wUriBilder.authority(PROVIDER);
        // The provider's "/FILELIST" path returns one row per stored file, with its name in the
        // "FILENAME" column.
        wUriBilder.path("/FILELIST");
        wUri = wUriBilder.build();
        wCursor =
                contentResolver.query(
                        wUri,
                        null,
                        null,
                        null,
                        null);
        // This loop body runs once and ends with a break; its only job is to let a null cursor
        // return an empty array early.
        for (; ; ) {
            if (wCursor == null) {
                //エラー

                return new String[0];
            }

            // パターンの組み立て
            wPatternLlg = makePattern(filePrefix, fileSuffix);

            // ファイルリスト最大個数の取得
            wFileNameIndex = wCursor.getColumnIndex("FILENAME");
            wFileCount = wCursor.getCount();

            //接頭辞を捨てる
            int iBegin;
            int iEnd;
            // Every matching name starts with the prefix, so the prefix's length is the start of
            // the base name.
            iBegin = filePrefix.length();
            //ファイルリストの取得
            wCursor.moveToFirst();
            for (int i = 0; i < wFileCount; i++) {
                String wFileName = wCursor.getString(wFileNameIndex);
                wMatcherLlg = wPatternLlg.matcher(wFileName);
                if (wMatcherLlg.find()) {
                    // 正しい log ファイル
                    iEnd = wFileName.length();
                    if (fileSuffix.length() > 0) {
                        // The suffix and its dot are cut off the end. Example: "001_ReceiptA.dat"
                        // with prefix "001_" and suffix "dat" gives substring(4, 16 - 4) =
                        // "ReceiptA".
                        iEnd = wFileName.length() - (1 + fileSuffix.length());
                    }
                    response.add(wFileName.substring(iBegin, iEnd));
                }
                wCursor.moveToNext();
            }
            break;
        }
        // The cursor is closed once the single pass is done. The early null return never reaches
        // here and has nothing to close.
        wCursor.close();

        String[] wResponse = new String[0];
        return response.toArray(wResponse);
    }

    //----------------------------------------------------------------------------
    // getFileListSd
    // ＜引数＞
    // ／ コンテンツリゾルバ、先頭文字列、終端文字列、サブフォルダ
    // ＜戻値＞
    // ／ ファイル名リスト
    // ＜エラー時に返すもの＞
    // ／ 空リスト
    // ＜機能＞
    // ／ サブフォルダファイル名一覧を取得する。ファイルリスト
    // ＜メモ＞
    // ／先頭文字列、終端文字列で正規表現で対象ファイルが判断される。先頭文字列、
    //  終端文字列とも未指定はすべて対象ファイルとみなす。
    //----------------------------------------------------------------------------
    public static String[] getFileListSd(
            ContentResolver contentResolver
            , String filePrefix
            , String fileSuffix
            , String subFolder) {
        //SDカード有無チェック
        if (!checkSdCard()) return new String[0];

        // パスを取得
        String fileFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        // サブフォルダ
        if (subFolder.length() > 0) {
            // The subfolder is a single name appended under the external storage root, e.g. root +
            // "/caios".
            fileFolder = fileFolder + "/" + subFolder;
        }
        File dir = new File(fileFolder);

        // ファイルを一覧の取得
        String[] fileList = dir.list();

        // 文字チェック
        Pattern wPatternLlg = makePattern(filePrefix, fileSuffix);

        // 接頭辞の長さ
        int startPosi = filePrefix.length();

        // File.list() returns null when the folder does not exist or cannot be listed, which is
        // treated as having no files.
        if (fileList == null) { //ファイル存在なし
            return new String[0];
        }

        //ファイルリスト
        TreeSet<String> response = new TreeSet<String>();
        String flName;

        // ファイルリスト作成
        for (int fCount = 0; fCount < fileList.length; fCount++) {
            flName = fileList[fCount];
            Matcher wMatcherLlg = wPatternLlg.matcher(flName);
            if (wMatcherLlg.find()) {
                // 正しい log ファイル
                int iEnd;
                iEnd = flName.length();
                if (fileSuffix.length() > 0) {
                    iEnd = flName.length() - (1 + fileSuffix.length());
                }
                // The prefix and suffix are stripped the same way as in getFileList, so names from
                // both sources can be compared directly in getLastData.
                response.add(flName.substring(startPosi, iEnd));
            }
        }

        String[] wResponse = new String[0];
        return response.toArray(wResponse);
    }

    //----------------------------------------------------------------------------
    // writeSd
    // ＜引数＞
    // ／ sd JournalData
    // ／ filePrefix ファイル名の接頭辞
    // ／ fileSuffix ファイル名の接尾辞
    // ／ subFolder サブフォルダ
    // ＜戻値＞
    // ／ true=成功／false=失敗
    // ＜エラー時に返すもの＞
    // ／ なし
    // ＜機能＞
    // ／ ジャーナルデータをSDにエクスポートする（既存ファイルは.bakに退避）
    //----------------------------------------------------------------------------
    public static boolean writeSd(
            JournalData sd
            , String filePrefix
            , String fileSuffix
            , String subFolder
    ) {
        //SDカード有無チェック
        if (!checkSdCard()) return false;

        // 空きのチェック
        long freeSize = getSdFreeSize();
        // The whole export size must fit in the free space reported by getSdFreeSize, which is 0
        // when no card is mounted.
        if (freeSize < sd.getSize()) {
            //サイズオーバー
            return false;
        }

        String fName = sd.getFileName();
        // The JournalData's own file name is used as the base name, and prefix and suffix are
        // added to it below.
        if (fName == null || fName.length() == 0) {
            //有効ファイル名が設定されていない
            return false;
        }

        // ファイルパス
        boolean response = true;
        String fileFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        // サブフォルダ
        if (subFolder.length() > 0) {
            fileFolder = fileFolder + "/" + subFolder;
        }
        File dir = new File(fileFolder);

        // フォルダがない場合は作成
        if (!dir.exists()) {
            // A missing folder is created along with any missing parents; if that fails, nothing
            // is written.
            if (!dir.mkdirs()) {
                return false;
            }
        }

        //前後符号付加
        fName = makeFileName(fName, filePrefix, fileSuffix);
        //フォルダパスにファイル名付加
        String wfilePath = dir.getPath() + "/" + fName;

        // ファイルがある場合は名称変更
        String renameFile = wfilePath + ".bak";
        File renamefile = new File(renameFile);

        // Keeps one backup generation: an old ".bak" is deleted, then the current file is renamed
        // to ".bak". The rename result is not checked, so a missing current file just leaves no
        // backup.
        if (renamefile.exists()) {
            renamefile.delete();
        }
        renamefile = new File(wfilePath);
        renamefile.renameTo(new File(renameFile));

        FileOutputStream f_out;
        try {
            // ファイルオープン
            f_out = new FileOutputStream(wfilePath);
        } catch (FileNotFoundException e) {
            return false;
        }

        // ストリームからの取得はしない
        try {
            // ファイルの書き込み
            byte[] wBuff = sd.getRawData();
            // By this point the target file has already been created empty and any previous
            // version moved to ".bak", so empty raw data leaves an empty file and returns false.
            if (wBuff != null && wBuff.length > 0) {
                //バッファある
                f_out.write(wBuff, 0, wBuff.length);
            } else {
                //バッファ無い
                response = false;
            }
        } catch (IOException e) {
            response = false;
        }
        try {
            // ファイルのクローズ
            f_out.close();
        } catch (IOException e) {
            // A close failure also makes the export report false, even after a complete write.
            response = false;
        }
        return response;
    }

    //----------------------------------------------------------------------------
    // copySd
    // ＜引数＞
    // ／コンテンツリゾルバ
    // ／対象ファイル名
    // ／ファイル名の接頭辞、接尾辞
    // ／サブフォルダ
    // ＜戻値＞
    // ／true=成功／false=失敗
    // ＜エラー時に返すもの＞
    // ／false
    // ＜機能＞
    // ／本体のジャーナルファイルをSDにコピーする（既存ファイルは.bakに退避）
    //----------------------------------------------------------------------------
    public static boolean copySd(
            ContentResolver contentResolver
            , String fileName
            , String filePrefix
            , String fileSuffix
            , String subFolder) {

        //SDカード有無チェック
        if (!checkSdCard()) return false;

        Uri uri;
        InputStream in = null;
        int size = 0;

        // ファイル名
        String fName = makeFileName(fileName, filePrefix, fileSuffix);


        Uri.Builder wUriBuilder;
        wUriBuilder = new Uri.Builder();
        wUriBuilder.scheme("content");
        wUriBuilder.authority(PROVIDER);
        // The leading slash is part of the provider path, matching the read and write paths used
        // elsewhere in this class.
        wUriBuilder.path("/" + fName);    // 最初のスラッシュ忘れずに
        uri = wUriBuilder.build();

        try {
            in = contentResolver.openInputStream(uri);
        } catch (IOException e) {
            return false;
        }

        try {
            // available() serves as the file size for the free-space check. Every early return
            // below closes the input stream first.
            size = in.available();
        } catch (IOException e) {
            try {
                in.close();
            } catch (IOException e2) {
                //nop
            }
            return false;
        }

        // 空きのチェック
        long freeSize = getSdFreeSize();
        if (freeSize < size) {
            try {
                in.close();
            } catch (IOException e) {
                //nop
            }
            return false;
        }

        // ファイルパス
        boolean response = true;
        String fileFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        // サブフォルダ
        if (subFolder.length() > 0) {
            fileFolder = fileFolder + "/" + subFolder;
        }
        File dir = new File(fileFolder);

        // フォルダがない場合は作成
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                try {
                    in.close();
                } catch (IOException e) {
                    //nop
                }
                return false;
            }
        }

        //ファイル名
        String wfilePath = dir.getPath() + "/" + fName;

        // ファイルがある場合は名称変更
        String renameFile = wfilePath + ".bak";
        File renamefile = new File(renameFile);

        if (renamefile.exists()) {
            renamefile.delete();
        }
        renamefile = new File(wfilePath);
        // Same single-generation backup as writeSd: the old ".bak" is removed and the current SD
        // file, if any, becomes the new ".bak".
        renamefile.renameTo(new File(renameFile));

        FileOutputStream f_out;
        try {
            // ファイルオープン
            f_out = new FileOutputStream(wfilePath);
        } catch (FileNotFoundException e) {
            try {
                in.close();
            } catch (IOException e2) {
                //nop
            }
            return false;
        }

        // Copies in 4096-byte chunks until read() returns -1, so the copy does not rely on the
        // earlier available() value.
        byte t[] = new byte[4096];

        try {
            int len;
            while ((len = in.read(t)) != -1) {
                f_out.write(t, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read or write failure gives false, but both streams are still closed below. Close
            // failures are only printed and do not change the result.
            response = false;
        }

        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            f_out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    //----------------------------------------------------------------------------
    // getSdFreeSize
    // ＜引数＞
    // ／なし
    // ＜戻値＞
    // ／SDカード空き容量（bytes）
    // ＜エラー時に返すもの＞
    // ／SDカード無しの場合は0
    //----------------------------------------------------------------------------
    protected static long getSdFreeSize() {


        // SDカード有無チェック
        if (!checkSdCard()) return 0;

        String path;
        path = Environment.getExternalStorageDirectory().getAbsolutePath();

        // ブロック数を取得
        StatFs statFs = new StatFs(path);

        // サイズを取得
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Both values are held as long, so the product cannot overflow int. Example: a block size
        // of 4096 and 1000 free blocks give 4,096,000 bytes.
        long sdFreeSize = blockSize * availableBlocks;

        return sdFreeSize;
    }

    //----------------------------------------------------------------------------
    // readAll
    // 引数：なし
    // 戻値：JournalData（本体／SDカードから読み込み、SDカード不在時は空データとする）
    // エラー時に返すもの：空データ
    // 機能：ジャーナルファイルをJournalDataにコピー。
    //----------------------------------------------------------------------------
    public JournalData readAll() {
        JournalData response;

        // While a session is open the new data exists only in memory, so an empty JournalData is
        // returned instead of stale file contents.
        if (mFileName != null) {
            //オープンされている
            return new JournalData();
        }
        // The name is assembled here without the character checks of makeFileName.
        StringBuilder wfileName = new StringBuilder();
        wfileName.append(mFilePrefix);
        wfileName.append(mName);
        if (mFileSuffix.length() > 0) {
            wfileName.append(".");
            wfileName.append(mFileSuffix);
        }

        if (isSd) {
            //SDカード有無チェック
            if (!checkSdCard()) return new JournalData();

            // 指定ジャーナルファイルを全て読み込み
            try {

                // パス
                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                // サブフォルダ
                if (mSubFolder.length() > 0) {
                    filePath = filePath + mSubFolder + "/";
                }
                filePath = filePath + wfileName;
                FileInputStream f_in = new FileInputStream(filePath);
                // The buffer is sized from available() and filled with a single read. A read of 0
                // bytes, i.e. an empty file, gives an empty JournalData, and a missing file or an
                // IO error gives one as well.
                byte[] fileImage = new byte[f_in.available()];
                int readLen = f_in.read(fileImage);
                f_in.close();
                if (readLen > 0) {
                    response = new JournalData(mName, fileImage);
                } else {
                    response = new JournalData();
                }
            } catch (FileNotFoundException e) {
                return new JournalData();
            } catch (IOException e2) {
                return new JournalData();
            }


        } else {
            Uri wUri;
            Uri.Builder wUriBuilder;
            wUriBuilder = new Uri.Builder();
            wUriBuilder.scheme("content");
            wUriBuilder.authority(PROVIDER);
            // The provider is read with the same "/" plus file name path that close() uses for
            // insert.
            wUriBuilder.path("/" + wfileName);    // 最初のスラッシュ忘れずに
            wUri = wUriBuilder.build();

            try {
                InputStream wJnlIn = mContentResolver.openInputStream(wUri);
                // As in the SD branch, the whole file is read in one call into a buffer sized from
                // available().
                byte[] fileImage = new byte[wJnlIn.available()];
                int readLen = wJnlIn.read(fileImage);
                wJnlIn.close();
                if (readLen > 0) {
                    response = new JournalData(mName, fileImage);
                } else {
                    response = new JournalData();
                }
            } catch (FileNotFoundException e) {
                return new JournalData();
            } catch (IOException e2) {
                return new JournalData();
            }
        }
        return response;
    }

    //----------------------------------------------------------------------------
    // getInputStream
    // 引数：なし
    // 戻値：InputStream （参照できなければnull）
    // エラー時に返すもの：null
    // 機能：ジャーナルファイルを InputStream として返す
    //----------------------------------------------------------------------------
    public InputStream getInputStream() {
        InputStream response = null;

        // Returns null while a session is open, when no card is mounted in SD mode, or when the
        // file is missing. The caller owns any stream returned and must close it.
        if (mFileName != null) {
            //オープンされている
            return response;
        }
        String filePath;
        StringBuilder wfileName = new StringBuilder();
        wfileName.append(mFilePrefix);
        wfileName.append(mName);
        if (mFileSuffix.length() > 0) {
            wfileName.append(".");
            wfileName.append(mFileSuffix);
        }
        if (isSd) {
            //SDカード有無チェック
            if (!checkSdCard()) return response;

            // パス フォルダ + '/' + ファイル名
            filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
            // サブフォルダ
            if (mSubFolder.length() > 0) {
                filePath = filePath + mSubFolder + "/";
            }
            filePath = filePath + wfileName;
            try {
                response = new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
                // ファイル無しはnullを返す
            }

        } else {
            Uri wUri;
            Uri.Builder wUriBuilder;
            wUriBuilder = new Uri.Builder();
            wUriBuilder.scheme("content");
            wUriBuilder.authority(PROVIDER);
            wUriBuilder.path("/" + wfileName);    // 最初のスラッシュ忘れずに
            wUri = wUriBuilder.build();

            try {
                response = mContentResolver.openInputStream(wUri);
            } catch (FileNotFoundException e) {
                // ファイル無しはnullを返す
            }
        }
        return response;
    }

    //----------------------------------------------------------------------------
    // checkSdCard
    // 引数：なし
    // 戻値：SDカード有無
    // エラー時:false
    // ＜機能＞
    // ／ 外部ストレージがマウントされているか判定する
    //----------------------------------------------------------------------------
    protected static boolean checkSdCard() {

        boolean response = false;

        String sdCard = Environment.getExternalStorageState();
        // Only the fully mounted state counts; any other state reported by getExternalStorageState
        // makes every SD helper report no card.
        if (sdCard.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            response = true;
        }

        return response;
    }

    /**
     * 降順用Comparator
     */
    private static class DescComparator implements Comparator<String> {
        public int compare(String obj1, String obj2) {
            // Negating compareTo reverses natural order. Example: compare("B", "A") returns -1, so
            // "B" sorts before "A".
            int flg = obj1.compareTo(obj2) * -1;
            return flg;
        }
    }


}
