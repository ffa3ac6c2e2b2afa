/*
 * Converts print requests into byte command packets for a line printer. Each public method appends
 * to the caller's List<byte[]> and returns it, so calls can be chained and the list's order is the
 * send order. Text goes through printNormal, which walks ESC sequences split by the base class's
 * escAnalyze and keeps the character size in mWidth and mHeight across calls. The feed, barcode,
 * QR, logo and background methods emit fixed command bytes, often framed by empty byte arrays;
 * receipt packs a 222-character record into one ESC r block through getSJis and MULTIBYTETBL, and
 * setBitmap concatenates up to six bitmaps converted by base-class helpers.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * データ変換クラス<br>
 * EX-840用
 *
 */
public class ConvertEx840 extends LinePrinterConvertBase{

    /**
     * 改行コード
     */
    private static final byte LF = '\n';
    /**
     * 改頁コード
     */
    private static final byte FF = '\f';
    /**
     * FSコード
     */
    private static final byte FS = 0x1c;
    /**
     * GSコード
     */
    private static final byte GS = 0x1d;
    /**
     * ESCコード
     */
    private static final byte ESC = 0x1b;
    /**
     * 現在の文字幅カウンタ
     */
    private int mWidth = 1;
    
    /**
     * 現在の文字高さカウンタ
     */
    private int mHeight = 1;
    
    /**
     * コンストラクタ
     * 
     * @param charSet 文字セット名
     */
    public ConvertEx840(String charSet) {
        // super(charSet) sets up the base class, including the mEncoding helper that the branches
        // below configure.
        super(charSet);
        // EX-840 に固有の設定を行う
        if (charSet.equals("ISO-8859-1")) {
            // An ISO-8859-1 charset turns on the PC858 flag of that helper; a charset matching no
            // branch leaves the helper as the base class set it.
            mEncoding.setPC858(true);
        } else if (charSet.equals("")) {
            mEncoding.setGB2312(true);
        } else if (charSet.equals("")) {
            mEncoding.setBIG5(true);
        } else if (charSet.equals("")) {
            mEncoding.setSJIS(true);
        } else if (charSet.equals("")) {
            mEncoding.setTIS620(true);
        }
    }


    /**
     * 
     * 印字情報を変換する
     * @param in 出力するbyteリスト
     * @param data 印字を行う文字列
     * @return byteデータリスト
     */
    @Override
    public List<byte[]> printNormal(List<byte[]> in, String data) {
        int len = data.length();
        
        // An empty string returns the list unchanged, so not even an empty element is appended.
        if (len == 0) {
            return in; // 処理する文字列が無い
        }
        
        int p;
        
        // str is never encoded; only its length matters, telling the size commands whether plain
        // text has already been emitted in this call.
        StringBuilder out = new StringBuilder(128); // 生成する結果データ
        StringBuilder str = new StringBuilder(128); // バッファ内に既に文字列情報があるかを判断するために使用
        
        int dataLen = data.length();
        // Each pass consumes a prefix of data: all of it when no ESC remains, the text before the
        // next ESC, or one whole escape sequence, so the loop ends once data is empty.
        while (dataLen > 0) {
            p = data.indexOf(ESC);
            if (p == -1) {
                // ESCコードが見つからない場合は通常の文字列として生成する
                out.append(data);
                str.append(data);
                data = "";
                dataLen = 0;
            } else if (p == 0) {
                // ESCコードを発見⇒ここから次のESCコードの間の命令を解析して処理する
                List<String> escParts = escAnalyze(data);
                // Fewer than three parts means no sequence was recognised here; the ESC character
                // is emitted as ordinary text and scanning resumes one character later, so an
                // unknown sequence prints as literal characters.
                if (escParts.size() < 3) {
                    out.append(data.substring(0, 1));  // 1文字だけ出力して次を試す
                    str.append(data.substring(0, 1));
                    data = data.substring(1);
                    dataLen = data.length();
                    continue;
                }
                // Part 0 holds the sequence type compared against EscType names, part 1 the exact
                // sequence text used below to skip it, and part 3, for the size commands, its
                // numeric argument.
                String escType = escParts.get(0);
                if (escType.equals(EscType.ESC_BC.toString()) || escType.equals(EscType.ESC_UC.toString()) || escType.equals(EscType.ESC_IC.toString())
                        || escType.equals(EscType.ESC_RC.toString()) || escType.equals(EscType.ESC_RVC.toString())) {
                    // 特に変換しない
                } else if (escType.equals(EscType.ESC_SC.toString())) {
                    // 特に変換しない
                } else if (escType.equals(EscType.ESC_TBC.toString()) || escType.equals(EscType.ESC_TPC.toString()) || escType.equals(EscType.ESC_STC.toString())) {
                    // 変換しない
                } else if (escType.equals(EscType.ESC_1C.toString())) {
                    // 文字サイズを小さくする 1x1
                    mWidth = 1;
                    if (str.length() > 0) {
                        // 既に文字列が存在する場合
                        char c = (char)(((mWidth - 1) << 4) | (mHeight - 1));
                        String code = String.format("", GS, c);
                        out.append(code);
                    } else {
                        // まだ文字列が未作成の場合
                        mHeight = 1;
                        String code = String.format("", GS, 0x00);
                        out.append(code);
                    }
                } else if (escType.equals(EscType.ESC_2C.toString())) {
                    // 文字サイズを大きくする 2x1（横2倍）
                    mWidth = 2;
                    if (str.length() > 0) {
                        // 既に文字列が存在する場合
                        char c = (char)(((mWidth - 1) << 4) | (mHeight - 1));
                        String code = String.format("", GS, c);
                        out.append(code);
                    } else {
                        // まだ文字列が未作成の場合
                        mHeight = 1;
                        String code = String.format("", GS, 0x10);
                        out.append(code);
                    }
                } else if (escType.equals(EscType.ESC_3C.toString())) {
                    // 文字サイズを大きくする 1x2（縦2倍）
                    mWidth = 1;
                    // ESC_3C and ESC_4C only double the height before any text; mid-line they
                    // change the width alone, so 4C after text with height 1 gives 0x10, not 0x11.
                    if (str.length() > 0) {
                        // 既に文字列が存在する場合
                        char c = (char)(((mWidth - 1) << 4) | (mHeight - 1));
                        String code = String.format("", GS, c);
                        out.append(code);
                    } else {
                        // まだ文字列が未作成の場合
                        mHeight = 2;
                        String code = String.format("", GS, 0x01);
                        out.append(code);
                    }
                } else if (escType.equals(EscType.ESC_4C.toString())) {
                    // 文字サイズを大きくする 2x2（縦横2倍）
                    mWidth = 2;
                    if (str.length() > 0) {
                        // 既に文字列が存在する場合
                        char c = (char)(((mWidth - 1) << 4) | (mHeight - 1));
                        String code = String.format("", GS, c);
                        out.append(code);
                    } else {
                        // まだ文字列が未作成の場合
                        mHeight = 2;
                        String code = String.format("", GS, 0x11);
                        out.append(code);
                    }
                } else if (escType.equals(EscType.ESC_HC.toString())) {
                    // 横サイズ指定(1-2)
                    int value = Integer.valueOf(escParts.get(3));
                    if ((1 <= value) && (value <= 2)) {
                        mWidth = value;
                    } else {
                        mWidth = 1;
                    }
                    // 文字サイズ変更
                    char c = (char)(((mWidth - 1) << 4) | (mHeight - 1));
                    String code = String.format("", GS, c);
                    out.append(code);
                } else if (escType.equals(EscType.ESC_VC.toString())) {
                    // 縦サイズ指定(1-2)
                    if (str.length() == 0) {
                        // 現在の文字列が無い場合、縦サイズ指定を有効とする。文字列が有る場合は単に無視する
                        int value = Integer.valueOf(escParts.get(3));
                        if ((1 <= value) && (value <= 2)) {
                            mHeight = value;
                        } else {
                            mHeight = 1;
                        }
                        // 文字サイズ変更
                        char c = (char)(((mWidth - 1) << 4) | (mHeight - 1));
                        String code = String.format("", GS, c);
                        out.append(code);
                    }
                } else if (escType.equals(EscType.ESC_FC.toString())) {
                    // 無視
                } else if (escType.equals(EscType.ESC_CA.toString()) || escType.equals(EscType.ESC_RA.toString()) || escType.equals(EscType.ESC_LA.toString())) {
                    // 無視
                } else if (escType.equals(EscType.ESC_N.toString())) {
                    // 文字列サイズを戻す 1x1
                    mWidth = 1;
                    if (str.length() > 0) {
                        // 既に文字列が存在する場合
                        char c = (char)(((mWidth - 1) << 4) | (mHeight - 1));
                        String code = String.format("", GS, c);
                        out.append(code);
                    } else {
                        // まだ文字列が未作成の場合
                        mHeight = 1;
                        String code = String.format("", GS, 0x00);
                        out.append(code);
                    }
                }
                // 最後のパート長さ分を削除し、メイン処理に戻って変換を続ける
                data = data.substring(escParts.get(1).length());
                dataLen = data.length();
            } else {
                // ESCコードより前の文字列を出力してメイン処理に戻す
                out.append(data.substring(0, p));
                str.append(data.substring(0, p));
                data = data.substring(p);
                dataLen = data.length();
            }
        }
        // All text and size commands from the call are encoded together by the base class getBytes
        // and appended as a single element; an empty result adds nothing.
        byte[] b = getBytes(out.toString());
        if (b.length > 0) {
            in.add(b);
        }
        return in;
    }

    
    /**
     * 用紙カットを行う
     * 
     * @param in 出力するbyteリスト
     * @param percentage カット量
     * @return byteデータリスト
     */
    @Override
    public List<byte[]> cutPaper(List<byte[]> in, int percentage) {
        // Only two empty elements are appended; no cut command bytes are produced.
        in.add(new byte[0]);
        in.add(new byte[0]);
        return in;
    }

    
    /**
     * ビットマップを印字する
     * 
     * @param in 出力するbyteリスト
     * @param bitmapNumber ビットマップの番号
     * @return byteデータリスト
     */
    @Override
    public List<byte[]> printBitmap(List<byte[]> in, int bitmapNumber) {
        // Only numbers 1 to 4 and 7 to 9 produce output; 5 and 6 are the FS p values that
        // background sends, and any other number returns the list unchanged.
        switch (bitmapNumber) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 7:
        case 8:
        case 9:
            // 空データを追加
            in.add(new byte[0]);
            // 指定番号のビットマップを印字する
            byte[] code = new byte[4];
            // The command is FS 'p' n 0 between two empty elements; e.g. number 3 gives 0x1c, 'p',
            // 0x03, 0x00.
            code[0] = FS;
            code[1] = 'p';
            code[2] = (byte)bitmapNumber;
            code[3] = (byte)0x00;
            in.add(code);
            
            // 空データを追加
            in.add(new byte[0]);
        }
        
        return in;
    }

    
    /**
     * トップロゴを印字する
     * 
     * @param in 出力するbyteリスト
     * @return byteデータリスト
     */
    @Override
    public List<byte[]> printTopLogo(List<byte[]> in) {
        // Three empty elements are appended and no logo command bytes; printBottomLogo does the
        // same.
        in.add(new byte[0]);
        in.add(new byte[0]);
        in.add(new byte[0]);
        return in;
    }

    
    /**
     * ボトムロゴを印字する
     * 
     * @param in 出力するbyteリスト
     * @return byteデータリスト
     */
    @Override
    public List<byte[]> printBottomLogo(List<byte[]> in) {
        in.add(new byte[0]);
        in.add(new byte[0]);
        in.add(new byte[0]);
        return in;
    }

    
	/**
	 * Appends a line feed to the last element instead of adding a new one, so the LF travels in
	 * the same packet as the preceding text; e.g. a last element {'A','B'} becomes {'A','B',0x0a}.
	 */
	@Override
	public List<byte[]> printCrLf(List<byte[]> in){
		int size = in.size();
		if (size > 0){
            // 直前のデータがある場合はそのデータの後に改行を追加する
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
				// The catch only satisfies the checked IOException declared by
				// OutputStream.write(byte[]); ByteArrayOutputStream writes to memory.
				out.write(in.get(size - 1));
			} catch (IOException e) { }
            out.write(0x0a);
            in.set(size - 1, out.toByteArray());
		} else {
            // 新規に改行を追加
            byte[] b = new byte[1];
            b[0] = 0x0a;
            // An empty list gets a new one-byte element holding only the LF.
            in.add(b);
		}
		return in;
	}

	/**
	 * 用紙送りを行う
	 * @param in 出力するbyteリスト
	 * @param num 空送りする行数
	 * @return byteデータリスト
	 */
    @Override
    public List<byte[]> feedLines(List<byte[]> in, int num) {
        byte[] code = new byte[3];
        Integer n;
        // The count is clamped to 0 to 255 to fit the single byte of ESC d n; e.g. 300 becomes 255
        // and -3 becomes 0.
        if (num <= 0) {
            n = 0;
        } else if (num >= 255) {
            n = 255;
        } else {
            n = num;
        }
        code[0] = ESC;
        code[1] = 'd';
        code[2] = n.byteValue();
        in.add(code);
        return in;
    }


	@Override
	public List<byte[]> feedUnits(List<byte[]> lst, int num) {
        byte[] code = new byte[3];
        // Units are rounded up to whole steps of 28 and capped at 9 steps, so ESC J carries a
        // multiple of 28 up to 252; e.g. 30 gives cnt 2 and 56, while 280 gives 10, capped to 9,
        // i.e. 252.
        Integer cnt = num / 28 + ((num % 28) == 0 ? 0 : 1);
        Integer n;
        if (cnt <= 0) {
            n = 0;
        } else if (cnt >= 9) {
            n = 9;
        } else {
            n = cnt;
        }
        code[0] = ESC;
        code[1] = 'J';
        // 252 exceeds the signed byte range, so the cast stores it as 0xFC, whose unsigned value
        // is 252.
        code[2] = (byte)(n.byteValue() * 28);
        lst.add(code);
        return lst;
	}

	@Override
	public List<byte[]> barCode(List<byte[]> lst,
			BarCodeSymbology symbology, int n1, int n2,
			BarCodeAlignment alignment, BarCodeTextPosition textPosition,
			String data) {
	    // code stays 0 unless the symbology is supported and the character count is in its range,
	    // and a zero code returns the list unchanged.
	    byte code = 0;
	    byte[] b = getBytes(data);
	    // The range checks and the count byte use the character count of data, while the copied
	    // payload comes from its encoded bytes b.
	    Integer len = data.length();
		switch (symbology) {
		case BAR_JAN13:
			// JAN13
            if ((13 <= len) && (len <= 13)) {
            	code = 'C';
            }
			break;
		case BAR_JAN8:
			// JAN8
            if ((8 <= len)) {
            	code = 'D';
            }
			break;
		case BAR_CODE39:
			// code39
            if ((1 <= len) && (len <= 32)) {
            	code = 'E';
            }
			break;
		case BAR_ITF:
			// itf
            if ((1 <= len) && (len <= 32)) {
            	code = 'F';
            }
			break;
		case BAR_CODABAR:
			// codabar
            if ((1 <= len) && (len <= 32)) {
            	code = 'G';
            }
			break;
		default:
			// カスタムバーコードは非対応
			break;
		}
		if (code != 0) {
            // The packet is GS 'k' code count followed by the data; e.g. a 13-digit JAN13 string
            // gives 17 bytes starting 0x1d, 'k', 'C', 13.
            byte[] out = new byte[len + 4];
            out[0] = GS;
            out[1] = 'k';
            out[2] = code;
            out[3] = len.byteValue();
            // 禁止文字チェックも兼ねて
            boolean errFlag; 
            for (int loop = 0; loop < len; loop++) {
                errFlag = true;
                switch (code) {
                case 'C':   // JAN13
                    // 数字のみ
                    if ((0x30 > b[loop]) || (b[loop] > 0x39)) {
                        break;
                    }
                    errFlag = false;
                    break;
                case 'D':   // JAN8 
                    // すべて通す
                    errFlag = false;
                    break;
                case 'E':   // CODE39
                    // すべて通す
                    errFlag = false;
                    break;
                case 'F':   // ITF
                    // すべて通す
                    errFlag = false;
                    break;
                case 'G':   // CODABAR
                    // すべて通す
                    errFlag = false;
                default: // 対象外
                }
                if (errFlag) {
                    // エラー発生時
                    out = new byte[0];
                    break;
                } else {
                    // エラーなしの場合、データコピー
                    out[4 + loop] = b[loop];
                }
            }
            lst.add(new byte[0]);
            lst.add(out);
            lst.add(new byte[0]);
		}
		return lst;
	}


	@Override
	public List<byte[]> twoDimensionCode(List<byte[]> lst, 
			BarCodeSymbology symbology, int n1, int n2, int n3, int n4, int n5,
			BarCodeAlignment alignment, String data) {
	    byte code = 0;
	    byte[] b = getBytes(data);
	    // Unlike barCode, the range check uses the encoded byte length, so a character encoded as
	    // two bytes counts twice.
	    Integer len = b.length;
		switch (symbology) {
		case BAR_QRCODE:
			// QRCODE 全角は2バイトとして扱う
            if ((1 <= len) && (len <= 256)) {
            	code = '1';
            }
			break;
		default:
			// カスタムバーコードは非対応
			break;
		}
		if (code != 0) {
            // Both QR packets use a fixed 300-byte buffer: eight header bytes GS ( k 0 0 '1' then
            // 'P' '4' or 'Q' '4', data from offset 8, and the unused tail left as zeros; 256 data
            // bytes reach offset 263.
            byte[] out = new byte[300];
            out[0] = GS;
            out[1] = '(';
            out[2] = 'k';
            out[3] = 0;
            out[4] = 0;
            out[5] = code;
            out[6] = 'P';
            out[7] = '4';
            // 改行までを1回目のデータとする
            int loop;
            // The first packet takes bytes up to the first CR or LF; e.g. "ABC\r\nDEF" puts "ABC"
            // here.
            for (loop = 0; loop < len; loop++) {
                if ((b[loop] == 0x0a) || (b[loop] == 0x0d)) {
                    break;
                }
                out[8 + loop] = b[loop];
            }
            
            // データ送信
            lst.add(out);
            // 改行を読み飛ばす（0x00があれば2回目のデータは無し）
            while (loop < len) {
                if (b[loop] == 0x00) {
                    loop = -1;
                    break;
                }
                if ((b[loop] != 0x0a) && (b[loop] != 0x0d)) {
                    break;
                }
                loop++;
            }
            
            // 再び バーコードデータ送信
            out = new byte[300];
            out[0] = GS;
            out[1] = '(';
            out[2] = 'k';
            out[3] = 0;
            out[4] = 0;
            out[5] = code;
            out[6] = 'Q';
            out[7] = '4';
            // ２回目の入力
            if (loop != -1) {
                int count = 0;
                while (loop < len) {
                    out[8 + count] = b[loop];
                    loop++;
                    count++;
                }
            }
            
            // データ送信
            lst.add(new byte[0]);
            lst.add(out);
            lst.add(new byte[0]);
		}
		return lst;
	}

	
    /**
     * 背景模様を生成する
     * 
     * @param in 出力するbyteリスト
     * @param transparent true：背景模様を指定する false：背景模様を解除する
     * @param num 背景模様の番号
     * @return byteデータリスト
     */
    @Override
    public List<byte[]> background(List<byte[]> in, boolean transparent, int num) {
        // 空データを追加
        in.add(new byte[0]);
        byte[] code = new byte[4];
        code[0] = FS;
        code[1] = 'p';
        // With transparent set, number 2 selects 0x06 and any other number 0x05; clearing sends
        // 0x00 and does not look at num.
        if (transparent) {
            code[2] = 0x05;
            switch (num) {
            case 2:
                code[2] = 0x06;
                break;
            }
        } else {
            code[2] = 0x00;
        }
        code[3] = 0x00;
        // 指定された背景模様を選択する
        in.add(code);
        return in;
    }


	@Override
	public List<byte[]> receipt(List<byte[]> in, String data) {
	     // data must hold at least 222 characters, or substring throws
	     // StringIndexOutOfBoundsException before anything is added. The slices are 20 characters,
	     // eight fields of 6 to 12, four one-character flags and four 32-character blocks.
	     String[] nozzleData = new String[17];
	        
	        nozzleData[0] = data.substring(0, 20);
	        
	        nozzleData[1] = data.substring(20, 26);
	        nozzleData[2] = data.substring(26, 32);
	        nozzleData[3] = data.substring(32, 38);
	        nozzleData[4] = data.substring(38, 50);
	        nozzleData[5] = data.substring(50, 58);
	        nozzleData[6] = data.substring(58, 70);
	        nozzleData[7] = data.substring(70, 78);
	        nozzleData[8] = data.substring(78, 90);
	        

	        // 1文字のフラグデータ
	        nozzleData[9] = data.substring(90, 91);
	        nozzleData[10] = data.substring(91, 92);
	        nozzleData[11] = data.substring(92, 93);
	        nozzleData[12] = data.substring(93, 94);
	        
	        // データ部（32バイト×4）
	        nozzleData[13] = data.substring(94, 126);
	        nozzleData[14] = data.substring(126, 158);
	        nozzleData[15] = data.substring(158, 190);
	        nozzleData[16] = data.substring(190, 222);

	        // フラグデータが許容値以外の場合はreceiptデータを出力しない
	        if (nozzleData[9].equals("0") || nozzleData[9].equals("1")) {
	            if (nozzleData[10].equals("0") || nozzleData[10].equals("1")) {
	                if (nozzleData[11].equals("0") || nozzleData[11].equals("3") || nozzleData[11].equals("4")) {
	                    if (nozzleData[12].equals("0") || nozzleData[12].equals("3") || nozzleData[12].equals("4")) {

	                        ByteArrayOutputStream out = new ByteArrayOutputStream();
							try {
								// ESC r
								out.write(new byte[]{0x1b, 0x72});

		                        out.write(getSJis(nozzleData[0], 20));
		                        out.write(getSJis(nozzleData[1], 6));
		                        out.write(getSJis(nozzleData[2], 6));
		                        out.write(getSJis(nozzleData[3], 6));

		                        // 12文字をすべて全角に変換する（変換できない文字があれば出力しない）
		                        StringBuilder temp = new StringBuilder(30);
		                        {
		                            // Field 4's twelve characters are mapped to full-width through
		                            // MULTIBYTETBL into a 24-byte slot; one character missing from
		                            // the table returns the list with nothing added for this
		                            // receipt.
		                            for (int i = 0; i < 12; i++) {
		                                char c = nozzleData[4].charAt(i);
		                                Character ret = MULTIBYTETBL.get(c);
		                                if (ret == null) {
		                                    return in;
		                                }
		                                temp.append(ret);
		                            }
		                        }
		                        out.write(getSJis(temp.toString(), 24));

		                        out.write(getSJis(nozzleData[5], 8));
		                        out.write(getSJis(nozzleData[6], 12));
		                        out.write(getSJis(nozzleData[7], 8));
		                        out.write(getSJis(nozzleData[8], 12));

		                        // フラグデータ
		                        out.write(getSJis(nozzleData[9], 1));
		                        out.write(getSJis(nozzleData[10], 1));
		                        out.write(getSJis(nozzleData[11], 1));
		                        out.write(getSJis(nozzleData[12], 1));

		                        // データ部(32byte)
		                        out.write(getSJis(nozzleData[13], 32));
		                        out.write(getSJis(nozzleData[14], 32));
		                        out.write(getSJis(nozzleData[15], 32));
		                        out.write(getSJis(nozzleData[16], 32));
		                        // The receipt bytes go in as one element followed by an empty
		                        // element.
		                        in.add(out.toByteArray());
		                        in.add(new byte[0]); // 出力データを追加
	                        
							} catch (IOException e) {
								// An IOException prints its stack trace, and the list is returned
								// without the receipt.
								e.printStackTrace();
							}
	                    }
	                }
	            }
	        }
	        
	        return in;
	}
	
    /**
     * Maps digits, backslash, the full-width yen sign, hyphen, comma and space to full-width
     * forms, with backslash and U+FFE5 both mapping to U+FFE5; receipt treats any other character
     * as unconvertible.
     */
    private HashMap<Character, Character> MULTIBYTETBL = new HashMap<Character, Character>() {
		{
			put('0', '０');
			put('1', '１');
			put('2', '２');
			put('3', '３');
			put('4', '４');
			put('5', '５');
			put('6', '６');
			put('7', '７');
			put('8', '８');
			put('9', '９');
			put('\\', '\uffe5');
			put('\uffe5', '\uffe5');
			put('-', '－');	// 全角ハイフンマイナスに変換
			put(',', '，');		// 全角カンマに変換
			put(' ', '　');		// 半角スペース→全角スペースに変換
		}
	};
    

    /**
     * 指定データを固定長のバイト列に変換する（余りは空白で埋める）
     * @param in 変換する文字列
     * @param len 出力バイト長
     * @return 変換結果
     */
    protected byte[] getSJis(String in, int len) {
        // The buffer starts as all spaces, so shorter text is right-padded; e.g. "AB" with len 6
        // gives 'A', 'B' and four 0x20 bytes.
        byte[] out = new byte[len];

        // 空白設定
        for (int i = 0; i < out.length; i++) {
            out[i] = 0x20;
        }

        int pos = 0;
        // 1文字ずつエンコード
        for (int i = 0; i < in.length(); i++) {
        	// Characters are encoded one at a time, so a two-byte character that would not fit
        	// whole is dropped instead of split, and encoding stops there.
        	String ch = in.substring(i, i + 1);
            try {
                byte[] b = ch.getBytes("");
                if (b.length == 1) {
                    out[pos] = b[0];
                    pos++;
                } else {
                    // ２バイトだった場合
                    if (pos + 2 > out.length) {
                        return out;
                    }
                    out[pos] = b[0];
                    pos++;
                    out[pos] = b[1];
                    pos++;
                }
                // Once len bytes are written the remaining characters are discarded.
                if (pos >= out.length) {
                    // 全体が完成している場合
                    return out;
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        return out;
    }

	@Override
	public byte[] setBitmap(Bitmap[] lst) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
		// At most the first six bitmaps are converted, each result appended in array order to one
		// byte array.
		int max = lst.length > 6 ? 6 : lst.length;
		for (int i = 0; i < max; i++) {
			try {
				// Entries other than indexes 2 and 3 are converted at their own size, passing 0xc8
				// to gray2imgX.
				if((i != 2) && (i != 3)) {
					out.write(gray2imgX(lst[i].getWidth(), lst[i].getHeight(), bmp2gray(lst[i]), 0xc8));
				} else {
					int w = lst[i].getWidth();
					int h = lst[i].getHeight();
					
					// At index 2 or 3 a 576 by 168 bitmap is used as is; any other size is rotated
					// 90 degrees and converted with width and height swapped.
					if(w == 576 && h == 168) {
	                    out.write(gray2imgX(lst[i].getWidth(), lst[i].getHeight(), bmp2gray(lst[i]), 0xc8));
					} else {
						Matrix mat = new Matrix();
						mat.postRotate(90);
						Bitmap b90 = Bitmap.createBitmap(lst[i], 0,0,w,h,mat,true);
						
	                    out.write(gray2imgX(h, w, bmp2gray(b90), 0xc8));
	                    
	                    // After a rotated image, zero bytes pad the output by one eighth of the
	                    // pixels it falls short of 576 x 168 = 96768; e.g. a 100 x 200 image adds
	                    // (96768 - 20000) / 8 = 9596 bytes.
	                    int padSize = (96768 - (w * h))/8;
	                    byte[] pad = new byte[padSize];
	                    out.write(pad);
					}
				}
			} catch (IOException e) { }
		}
		
		return out.toByteArray();
	}
}
