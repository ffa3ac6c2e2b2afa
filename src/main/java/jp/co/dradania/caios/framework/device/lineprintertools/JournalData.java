/*
 * Holds one journal file image in memory and splits it into records. Each record starts at an 'S'
 * byte that is either the first byte of the file or the byte right after an LF. mList keeps the
 * start offsets in file order, and mPos is a cursor over them, moved by the move methods.
 * getHeader, getUserData and getBody decode only the lines of the record under the cursor and pick
 * those starting with 'H', 'U' or 'B'. A record runs up to the next start, or to the end of the
 * file for the last one.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ジャーナルログファイルクラス
 */
public class JournalData {

    //============================
    // Const

    /** 改行制御文字 */
    private static final byte LF = 0x0A;


    //============================
    // Fields

    /** 走査位置管理 */
    protected int mPos = -1;

    /** 対象ファイル配列 */
    protected byte[] mFileImage;

    /** ログデータ先頭改行位置管理一覧 */
    protected List<Integer> mList = new ArrayList<Integer>();

    /** ファイル名 */
    protected String mFileName = "";


    //============================
    // Methods public

    /**
     * コンストラクタ
     */
    public JournalData() {
        // Leaves mFileImage null with no records, so getSize returns 0 and the header, user data
        // and body getters return empty results.
        super();
    }

    /**
     * コンストラクタ
     */
    public JournalData(String name, byte[] file) {
        super();

        mFileName = name;

        // バイナリデータの解析
        mFileImage = file;

        // The file must hold at least one byte, since the first byte is read with no length check.
        if (mFileImage[0] == (byte)'S') {
            mList.add(0);
        }

        // Example: "S1\nB2\nS3" gives starts 0 and 6, so record 0 is 6 bytes long and record 1
        // runs to the end, 2 bytes.
        for (int i=0; i<mFileImage.length; i++) {
            if (mFileImage[i] == LF) {
                // The byte after the LF is checked for a record start, and the loop then goes on
                // from it, as it may be an LF itself. A trailing LF ends the scan with no new
                // record.
                if (i + 1 >= mFileImage.length) {
                    break;
                }
                if (mFileImage[i + 1] == (byte)'S') {
                    mList.add(i + 1);
                }
            }
        }

        // 先頭にポジションをセットする
        moveToFirst();
    }

    /**
     * ファイル名を取得する
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * ヘッダー部分を取得
     */
    public Map<String, String> getHeader() {
        Map<String, String> res = new HashMap<String, String>();

        // With no record under the cursor (empty file, or cursor outside 0..count-1), the result
        // is an empty map.
        int offset = getStartPosition();
        if (offset == -1) {
            return res;
        }

        // A read failure is swallowed, so the map holds whatever lines were parsed before it.
        try {
            // Only the current record's bytes are decoded, using the default charset of
            // InputStreamReader.
            ByteArrayInputStream   ba = new ByteArrayInputStream(mFileImage, offset, getLength());
            InputStreamReader      is = new InputStreamReader(ba);
            BufferedReader         br = new BufferedReader(is);
            for (String line = br.readLine();
                    line != null;
                        line = br.readLine()) {
                if (line.length() > 0 && line.charAt(0) == (byte)'H') {
                    String tbl = line.substring(1);
                    // Only the part before the first '=' is the key, and everything after it is
                    // the value. "Hkey=a=b" gives key "key" and value "a=b"; "Hkey=" and "Hkey"
                    // both give an empty value. A repeated key keeps the last value.
                    String[] items = tbl.split("=");
                    if (items != null && items.length > 0) {
                        int len = items[0].length();
                        if (tbl.length() > len + 1) {
                            res.put(items[0], tbl.substring(len + 1));
                        } else {
                            res.put(items[0], "");
                        }
                    }
                }
            }
            br.close();
        } catch (IOException e) {
        }

        return res;
    }

    /**
     * ユーザーデータ部分を取得
     */
    public List<String> getUserData() {
        List<String> res = new ArrayList<String>();

        int offset = getStartPosition();
        if (offset == -1) {
            return res;
        }

        try {
            ByteArrayInputStream   ba = new ByteArrayInputStream(mFileImage, offset, getLength());
            InputStreamReader      is = new InputStreamReader(ba);
            BufferedReader         br = new BufferedReader(is);
            for (String line = br.readLine();
                    line != null;
                        line = br.readLine()) {
                if (line.length() > 0 && line.charAt(0) == (byte)'U') {
                    // The leading type character is stripped, and lines keep their order within
                    // the record.
                    res.add(line.substring(1));
                }
            }
            br.close();
        } catch (IOException e) {
        }

        return res;
    }

    /**
     * 内容データ部分を取得
     */
    public List<String> getBody() {
        List<String> res = new ArrayList<String>();

        int offset = getStartPosition();
        if (offset == -1) {
            return res;
        }

        try {
            ByteArrayInputStream   ba = new ByteArrayInputStream(mFileImage, offset, getLength());
            InputStreamReader      is = new InputStreamReader(ba);
            BufferedReader         br = new BufferedReader(is);
            for (String line = br.readLine();
                    line != null;
                        line = br.readLine()) {
                if (line.length() > 0 && line.charAt(0) == (byte)'B') {
                    res.add(line.substring(1));
                }
            }
            br.close();
        } catch (IOException e) {
        }

        return res;
    }

    /**
     * 内部データサイズを返す
     */
    public int getSize() {
        // This is the size of the whole file image, not of the current record.
        return mFileImage == null ? 0 : mFileImage.length;
    }

    /**
     * 読み込みデータそのまま取得
     */
    public byte[] getRawData() {
        return mFileImage;
    }


    //============================
    // Methods privates

    /**
     * 現在アドレス先頭を取得
     */
    protected int getStartPosition() {
        int cnt = getCount();
        // -1 and count are the before-first and after-last cursor positions, and neither points at
        // a record.
        if (mPos == -1 || mPos == cnt) {
            return -1;
        }

        return mList.get(mPos);
    }

    /**
     * データ長を取得
     */
    protected int getLength() {
        int cnt = getCount();
        int start = getStartPosition();
        if (start == -1) {
            return -1;
        }
        int end = 0;
        // The last record has no following start offset, so it ends at the end of the file.
        if (mPos == cnt - 1) {
            end = mFileImage.length;
        }
        else {
            end = mList.get(mPos + 1);
        }

        return end - start;
    }

    /**
     * 伝票枚数を取得
     */
    public int getCount() {
        return mList.size();
    }

    /**
     * 現在参照位置を取得
     */
    public int getPosition() {
        return mPos;
    }

    /**
     * 位置を指定し移動
     */
    public boolean moveToPosition(int position) {
        int cnt = getCount();

        // 最終位置へ対しては移動させない

        if (position >= cnt) {
            // Out-of-range targets clamp the cursor to count or -1 and return false, so a later
            // moveToNext or moveToPrevious starts from that edge.
            mPos = cnt;
            return false;
        } else if (position < 0) {
            mPos = -1;
            return false;
        }

        mPos = position;
        return true;
    }

    /**
     * 現在位置を指定差数移動
     */
    public boolean move(int offset) {
        // Relative move. For example, at 2 with count 3, move(2) targets 4 and leaves the cursor
        // at 3, after the last record.
        return moveToPosition(mPos + offset);
    }

    /**
     * 最初の位置へ移動
     */
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    /**
     * 最終の位置へ移動
     */
    public boolean moveToLast() {
        return moveToPosition(getCount()-1);
    }

    /**
     * 次の位置へ移動
     */
    public boolean moveToNext() {
        return moveToPosition(mPos + 1);
    }

    /**
     * 前の位置へ移動
     */
    public boolean moveToPrevious() {
        return moveToPosition(mPos - 1);
    }

    /**
     * 最初にいる？
     */
    public boolean isFirst() {
        // Both checks need at least one record, because an empty image leaves mPos at 0 after
        // moveToFirst.
        return mPos == 0 && getCount() != 0;
    }

    /**
     * 最後にいる？
     */
    public boolean isLast() {
        int cnt = getCount();
        return mPos == (cnt - 1) && cnt != 0;
    }

}
