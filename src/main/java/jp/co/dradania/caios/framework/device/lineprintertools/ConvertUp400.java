/*
 * Turns print requests into printer command bytes; each call adds entries to the caller's list of
 * byte arrays and returns it. printNormal copies text through and replaces recognised ESC
 * commands. It keeps character width and height in fields, so the combined size byte can be
 * rebuilt when only one direction changes. Bitmaps registered with setBitmap(int, Bitmap) are held
 * in imageMap and later printed by printBitmap as GS v 0 raster commands; unregistered numbers are
 * sent as FS p references instead. Line breaks are not separate entries: addCrLf appends CR LF to
 * the last array. printCrLf, printBitmap and barCode all use it before adding their own output.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * EscコマンドをUP400向け印字データに変換出力する。
 */
public class ConvertUp400 extends LinePrinterConvertBase {

    // ビットマップを表す内部クラス
    private static class ImageData {
        /**
         * The raster from gray2imgX, stored with the source bitmap's pixel width and height;
         * printBitmap builds the GS v header from these.
         */
        public byte[] mData;
        public int mWidth;
        public int mHeight;
        public ImageData(byte[] data, int width, int height) {
            this.mData = data;
            this.mWidth = width;
            this.mHeight = height;
        }
    }
    // ビットマップデータ保持用エリア
    protected HashMap<Integer, ImageData> imageMap = new HashMap<Integer, ImageData>();

    /** ESK定数群 **/
    // ESCを示す定数
    private final static byte ESC = 0x1b;
    // FSを示す定数
    private final static byte FS = 0x1c;
    // GSを示す定数
    private final static byte GS = 0x1d;
    // CRを示す定数
    private final static byte CR = 0x0d;
    // LFを示す定数
    private final static byte LF = 0x0a;
    
    /** 状態変更用フィールド（印字データ作成用） **/
    private int mWidth = 1;
    /**
     * Current magnification in each direction, from 1 to 8. The size commands pack both into one
     * byte, so changing one keeps the other.
     */
    private int mHeight = 1;
    /**
     * Font value last sent by fontSelect: 0 or 1.
     */
    private int mFont = 0;
    
    /**
     * コンストラクタ。
     * 文字セットの名前から、スーパークラスで変換で使用される文字セットを判別する。
     */
    public ConvertUp400(String charsetName) {
        super(charsetName);
        
        // ISO-8859-1 selects the PC858 code page in the base encoder; super(charsetName) has
        // already run, so mEncoding is in place.
        if (charsetName.equals("ISO-8859-1")) {
            // 文字コードセットPC858
            mEncoding.setPC858(true);
        } else if (charsetName.equals("")) {
            mEncoding.setGB2312(true);
        } else if (charsetName.equals("")) {
            mEncoding.setBIG5(true);
        } else if (charsetName.equals("")) {
            mEncoding.setSJIS(true);
        }
    }

    /**
     * Escコマンドを制御用バイトコードに変換する。
     * @param data 加工前の印字データ。
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> printNormal(List<byte[]> in, String data) {
        // Empty input adds nothing.
        int len = data.length();
        if (len == 0) {
            return in;
        }

        StringBuilder out = new StringBuilder(128);
        int dataLen = data.length();
        // Each pass consumes one of three things: the text before the next ESC, one command at
        // position 0, or all remaining text. Plain text is copied unchanged.
        while (0 < dataLen) {
            int escPos = data.indexOf(ESC);
            if (escPos == -1) {
                // ESCなし
                out.append(data);
                data = "";
                dataLen = 0;
            } else if (escPos == 0) {
                // Escあり
                // ESCコマンド～文字分割
                List<String> outList = escAnalyze(data);
                // Fewer than three analysis entries means an unrecognised ESC. It is kept as a
                // literal character, and scanning restarts after it.
                if (outList.size() < 3) {
                    out.append(data.substring(0, 1));
                    data = data.substring(1);
                    dataLen = data.length();
                    continue;
                }

                // ESCコマンド判定
                String escType = outList.get(0);
                // For on/off commands, a parameter at index 2 equal to "!" selects off (0);
                // anything else selects on (1).
                if (escType.equals(EscType.ESC_BC.toString())) {
                    // 反転モード
                    char c = (char) (outList.get(2).equals("!") ? 0 : 1);
                    String text = String.format("", ESC, c);
                    out.append(text);
                } else if (escType.equals(EscType.ESC_UC.toString())) {
                    // 下線モード
                    char c = 0;
                    // Underline is off when the parameter is "!". Otherwise the thickness is 2
                    // when the number at index 3 exceeds 1, and 1 when it is 0, 1 or empty; for
                    // example, 3 gives 2.
                    if (!outList.get(2).equals("!")) {
                        // 下線の太さ取得
                        String num = outList.get(3);
                        if (0 < num.length()) {
                            if ((1 < Integer.valueOf(num).intValue())) {
                                c = 2;
                            } else {
                                c = 1;
                            }
                        } else {
                            c = 1;
                        }
                    }
                    String text = String.format("", ESC, c);
                    out.append(text);
                } else if (escType.equals(EscType.ESC_IC.toString())) {
                    // 斜体モード
                } else if (escType.equals(EscType.ESC_RC.toString())) {
                    // リバースモード
                } else if (escType.equals(EscType.ESC_RVC.toString())) {
                    // リバースビデオモード
                    char c = (char) (outList.get(2).equals("!") ? 0 : 1);
                    String text = String.format("", GS, c);
                    out.append(text);
                } else if (escType.equals(EscType.ESC_SC.toString())) {
                    // 送り方向指定
                } else if (escType.equals(EscType.ESC_1C.toString())) {
                    // 既定のサイズ
                    mWidth = 1; mHeight = 1;
                    String text = String.format("", GS, 0x00);
                    out.append(text);
                } else if (escType.equals(EscType.ESC_2C.toString())) {
                    // 横2倍サイズ
                    mWidth = 2; mHeight = 1;
                    String text = String.format("", GS, 0x10);
                    out.append(text);
                } else if (escType.equals(EscType.ESC_3C.toString())) {
                    // 縦2倍サイズ
                    mWidth = 1; mHeight = 2;
                    String text = String.format("", GS, 0x01);
                    out.append(text);
                } else if (escType.equals(EscType.ESC_4C.toString())) {
                    // 横縦2倍サイズ
                    mWidth = 2; mHeight = 2;
                    String text = String.format("", GS, 0x11);
                    out.append(text);
                } else if (escType.equals(EscType.ESC_HC.toString())) {
                    // 横n倍サイズ
                    int width = Integer.valueOf(outList.get(3)).intValue();
                    // Any n outside 1 to 8 sets width back to 1, while height keeps its current
                    // value.
                    if ((1 <= width) && (width <= 8)) {
                        mWidth = width;
                    } else {
                        mWidth = 1;
                    }
                    // The size byte holds width-1 in the high nibble and height-1 in the low
                    // nibble. For example, width 3 with height 2 gives (2<<4)|1 = 0x21. The fixed
                    // size commands above use the same layout: 0x10 is double width, 0x01 double
                    // height and 0x11 both.
                    char c = (char)(((mWidth - 1) << 4) | (mHeight - 1));
                    String text = String.format("", GS, c);
                    out.append(text);
                } else if (escType.equals(EscType.ESC_VC.toString())) {
                    // 縦n倍サイズ
                    int height = Integer.valueOf(outList.get(3)).intValue();
                    // Any n outside 1 to 8 sets height back to 1, while width keeps its current
                    // value.
                    if ((1 <= height) && (height <= 8)) {
                        mHeight = height;
                    } else {
                        mHeight = 1;
                    }
                    // Rebuilt from both fields, so a width set earlier by ESC_HC survives a height
                    // change.
                    char c = (char)(((mWidth - 1) << 4) | (mHeight - 1));
                    String text = String.format("", GS, c);
                    out.append(text);
                } else if (escType.equals(EscType.ESC_FC.toString())) {
                    // 文字フォント
                } else if (escType.equals(EscType.ESC_CA.toString())) {
                    // センター寄せ・左寄せ・右寄せ
                } else if (escType.equals(EscType.ESC_RA.toString())) {
                    // 右寄せ
                } else if (escType.equals(EscType.ESC_LA.toString())) {
                    // 左寄せ
                } else if (escType.equals(EscType.ESC_N.toString())) {
                    // リセット
                    mWidth = 1; mHeight = 1;
                    // Reset returns both magnifications to 1, so later ESC_HC and ESC_VC commands
                    // build on normal size.
                    String text = String.format("", GS, 0x00);
                    out.append(text);
                    text = String.format("", ESC, 0x00);
                    out.append(text);
                    text = String.format("", ESC, 0x00);
                    out.append(text);
                    text = String.format("", GS, 0x00);
                    out.append(text);
                } else if (escType.equals(EscType.ESC_TBC.toString())) {
                    // タブチェック
                } else if (escType.equals(EscType.ESC_TPC.toString())) {
                    // Plotter出力モード
                } else if (escType.equals(EscType.ESC_STC.toString())) {
                    // Speaker制御コマンド
                }

                // ESCコマンド削除
                data = data.substring(outList.get(1).length());
                // The matched command text at index 1 is stripped, so the next pass starts just
                // after the command.
                dataLen = data.length();
            } else {
                // ESCあとにある
                out.append(data.substring(0, escPos));
                data = data.substring(escPos);
                dataLen = data.length();
            }
        }

        // All text and command output of one call becomes a single array, and nothing is added
        // when it encodes to no bytes.
        byte[] response = getBytes(out.toString());
        if (response.length > 0) {
            in.add(response);
        }
        return in;
    }

    /**
     * 切断コマンド系印字データを加工する
     * @param percentage 切断までのフィード量（％）
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> cutPaper(List<byte[]> in, int percentage) {
        // 空データを追加する
        in.add(new byte[] {});

        // The cut request becomes one empty array in the list; the feed percentage is not used.
        return in;
    }

    /**
     * 拡張用コマンドの印字データを加工する
     * @param bitmapNumber ビットマップ番号
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> printBitmap(List<byte[]> in, int bitmapNumber) {
        // A number registered with setBitmap(int, Bitmap) is printed from its stored raster with
        // GS v 0. Otherwise the number is sent as an FS p reference, but only for numbers 1 to 10.
        if (imageMap.containsKey(bitmapNumber)) {
            // コマンドＧＳ ｖ
            int size = in.size();
            // CR LF is first appended to the previous array so the image starts on a new line. An
            // empty list has no line to end.
            if (0 < size) {
                in = addCrLf(in);
            }
            ImageData imageData = imageMap.get(bitmapNumber);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(GS);
            out.write('v');
            out.write('0');
            out.write('0');
            // The header gives the width in bytes (pixel width / 8, truncated) and the height in
            // dots, each split into low and high bytes by 256. For example, a 384x300 image gives
            // xL 48, xH 0, yL 44 and yH 1.
            out.write((imageData.mWidth / 8) % 256);    // xL
            out.write((imageData.mWidth / 8) / 256);    // xH
            out.write(imageData.mHeight % 256);
            out.write(imageData.mHeight / 256);
            try {
                out.write(imageData.mData);
                in.add(out.toByteArray());
            } catch (IOException e) {
                // ここはあまり通らない。
            }
        } else {
            // コマンドＦＳ ｐ
            if ((bitmapNumber < 1) || (10 < bitmapNumber)) {
                // 指定の画像番号が範囲外の場合、処理しない。
                return in;
            }
            // FS p n m: n is the image number, and the last byte is the character '0', not the
            // value zero.
            byte[] response = new byte[4];
            response[0] = FS;
            response[1] = 'p';
            response[2] = (byte)bitmapNumber;
            response[3] = '0';
            in.add(response);
        }
        
        return in;
    }

    /**
     * ロゴ印字（上）コマンドの印字データを加工する
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> printTopLogo(List<byte[]> in) {
        // 空データを追加する
        in.add(new byte[] {});

        // The top logo command is represented by one empty array.
        return in;
    }

    /**
     * ロゴ印字（下）コマンドの印字データを加工する
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> printBottomLogo(List<byte[]> in) {
        // 空データを追加する
        in.add(new byte[] {});

        // The bottom logo command is represented by one empty array.
        return in;
    }

    /**
     * 送り量指定コマンドの印字データを加工する
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> feedLines(List<byte[]> in, int lines) {
        byte[] response = new byte[3];

        // The line count is clamped to 0..255 to fit the one parameter byte of ESC d. For example,
        // 300 sends 255 (byte 0xFF), and -4 sends 0.
        Integer count = (lines <= 0) ? 0 : ((lines >= 255) ? 255 : lines);
        response[0] = ESC;
        response[1] = 'd';
        response[2] = count.byteValue();
        in.add(response);

        return in;
    }

    /**
     * 送り量実行コマンドの印字データを加工する
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> feedUnits(List<byte[]> in, int cnt) {
        byte[] response = new byte[3];

        // The same clamp applies to ESC J, whose unit count is also one byte.
        Integer count = (cnt <= 0) ? 0 : ((cnt >= 255) ? 255 : cnt);
        response[0] = ESC;
        response[1] = 'J';
        response[2] = count.byteValue();
        in.add(response);

        return in;
    }
  
    /**
     * バーコードの印字データを加工する
     * @param symbology バーコード種類
     * @param height バーコード高さ
     * @param textPosition 文字位置
     * @param data バーコードデータ
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> barCode(List<byte[]> in, BarCodeSymbology symbology,
            int width, int height,
            BarCodeAlignment alignment, BarCodeTextPosition textPosition,
            String data) {
        // バーコード種類判定
        byte code = 0;
        // dataBytes are encoded with the converter charset, while dataLen counts chars. The checks
        // below index dataBytes by char position.
        byte[] dataBytes = getBytes(data);
        Integer dataLen = data.length();
        // A symbology code is chosen only when the length fits. UPC-A and UPC-E take 11 or 12
        // characters, JAN13 takes 12 or 13, JAN8 takes 7 or 8, ITF needs a non-zero even count,
        // and the rest need at least 1. For example, a 13-character JAN13 gives 67, while 14
        // characters leave code 0 and nothing is added.
        switch (symbology) {
        case BAR_UPCA:
            if ((11 <= dataLen) && (dataLen <= 12)) {
                code = 65;
            }
            break;
        case BAR_UPCE:
            if ((11 <= dataLen) && (dataLen <= 12)) {
                code = 66;
            }
            break;
        case BAR_JAN13:
            if ((12 <= dataLen) && (dataLen <= 13)) {
                code = 67;
            }
            break;
        case BAR_JAN8:
            if ((7 <= dataLen)&&(dataLen <= 8)) {
                code = 68;
            }
            break;
        case BAR_CODE39:
            if (1 <= dataLen) {
                code = 69;
            }
            break;
        case BAR_ITF:
            if (((1 <= dataLen) && (dataLen % 2 == 0))) {
                code = 70;
            }
            break;
        case BAR_CODABAR:
            if (1 <= dataLen) {
                code = 71;
            }
            break;
        case BAR_CODE93:
            if (1 <= dataLen) {
                code = 72;
            }
            break;
        case BAR_CODE128:
            if (1 <= dataLen) {
                code = 73;
            }
            break;
        default:
            break;
        }

        // バーコード種類が判定できた場合
        if (code != 0) {
            // バーコード印字
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // GS f selects the font for the human-readable text, fixed at 0 here.
            response.write(GS);
            response.write('f');
            response.write(0x00);   //フォント（0に統一）
    
            // JANコード位置の指定
            response.write(GS);
            response.write('H');
            // GS H sets the text position: 1 above, 2 below, and 0 for any other value.
            switch (textPosition) {
            case BAR_ABOVE:
                response.write(0x01);
                break;
            case BAR_BELOW:
                response.write(0x02);
                break;
            default:
                response.write(0x00);
                break;
            }

            // 高さは直接値を代入する。
            Integer heightValue = height;
            // Only the low byte of the height is sent, so values over 255 wrap; for example, 300
            // becomes 44.
            response.write(GS);
            response.write('h');
            response.write(heightValue.byteValue());
    
            // バーコード印字
            response.write(GS);
            response.write('k');
            response.write(code);
            // The length byte counts chars and also wraps above 255.
            response.write(dataLen.byteValue());
            for (int loop = 0; loop < dataLen; loop++) {
                // Each character must be in the symbology's allowed set. JAN/UPC and ITF take
                // digits only. CODE39 takes digits, A-Z and seven listed symbols. CODABAR takes
                // digits, A-D and seven listed symbols. CODE93 and CODE128 take any byte up to
                // 0x7F, since Java bytes above 0x7F are negative.
                boolean errFlag = true;
                switch (code) {
                case 65:    // JAN/UPC(A)
                case 66:    // JAN/UPC(E)
                case 67:    // JAN13
                case 68:    // JAN8
                case 70:    // ITF
                    if ((0x30 <= dataBytes[loop]) && (dataBytes[loop] <= 0x39)) {
                        errFlag = false;
                    } else {
                        errFlag = true;
                    }
                    break;
                case 69:    // CODE39
                    if ((0x30 <= dataBytes[loop]) && (dataBytes[loop] <= 0x39)) {
                        errFlag = false;
                    } else if ((0x41 <= dataBytes[loop]) && (dataBytes[loop] <= 0x5a)) {
                            errFlag = false;
                    } else if ((dataBytes[loop] == 0x20)
                               || (dataBytes[loop] == 0x24)
                               || (dataBytes[loop] == 0x25)
                               || (dataBytes[loop] == 0x2b)
                               || (dataBytes[loop] == 0x2d)
                               || (dataBytes[loop] == 0x2e)
                               || (dataBytes[loop] == 0x2f)) {
                        errFlag = false;
                    } else {
                        errFlag = true;
                    }
                    break;
                case 71:    // CODABAR
                    if ((0x30 <= dataBytes[loop]) && (dataBytes[loop] <= 0x39)) {
                        errFlag = false;
                    } else if ((0x41 <= dataBytes[loop]) && (dataBytes[loop] <= 0x44)) {
                        errFlag = false;
                    } else if ((dataBytes[loop] == 0x24)
                            || (dataBytes[loop] == 0x25)
                            || (dataBytes[loop] == 0x2b)
                            || (dataBytes[loop] == 0x2d)
                            || (dataBytes[loop] == 0x2e)
                            || (dataBytes[loop] == 0x2f)
                            || (dataBytes[loop] == 0x3a)) {
                     errFlag = false;
                 } else {
                     errFlag = true;
                 }
                    break;
                case 72:    // CODE93
                case 73:    // CODE128
                    if (0x00 <= dataBytes[loop]) {
                        errFlag = false;
                    } else {
                        errFlag = true;
                    }
                    break;
                default:    //到達しない
                    break;
                }
                
                // The first invalid character discards the whole command through reset, so an
                // empty array, not partial data, is added below.
                if (errFlag) {
                    // バーコード生成失敗
                    response.reset();
                    break;
                }
                
                response.write(dataBytes[loop]);
            }
            // As with images, CR LF is first appended to the previous array so the barcode starts
            // on a new line.
            int size = in.size();
            if (0 < size) {
                in = addCrLf(in);
            }
            in.add(response.toByteArray());
            
        } else {
            // バーコード種類が判定できない場合何もしない
        }
        return in;
    }

    /**
     * フォント選択コマンド
     * @param number フォント指定
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> fontSelect(List<byte[]> in, int number) {
        // 範囲外の場合は何もしない。
        if ((1 > number) || (number > 2)) {
            return in;
        }
        // ESC M n: number 1 maps to font 0 and number 2 to font 1. The default case cannot be
        // reached after the range check, and numbers outside 1..2 return before this point, adding
        // nothing.
        byte[] response = new byte[3];
        response[0] = ESC;
        response[1] = 'M';
        switch (number) {
        case 1:
            mFont = 0x00;
            break;
        case 2:
            mFont = 0x01;
            break;
        default:
            mFont = 0x00;
            break;
        }
        response[2] = (byte)mFont;
        
        in.add(response);
        return in;
    }

    /**
     * 印字データを加工する（CRLF付加）。
     * @param in 加工前の印字データ。
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> in) {

        // When data is present, the line break is merged into the last array as CR LF. An empty
        // list has nothing to end, so an empty array is added instead.
        int size = in.size();

        // 追加対象のバイトデータがある場合 [バイト配列に改行を追加]
        if (0 < size) {
            in = addCrLf(in);
        }
        // 追加対象のバイトデータがない場合[バイトデータ追加]
        else {
            in.add(new byte[] {});
        }
        
        return in;
    }

    /**
     * 印字データを加工する（CRLF付加）。
     * @param in 加工前の印字データ。
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> in, String escType) {
        // 印字コマンドの場合のみ改行を追加
        if(escType.equals(EscType.ESC_P.toString())) {
            in = printCrLf(in);
        } else if (escType.equals(EscType.ESC_FP.toString())) {
            in = printCrLf(in);
        } else if (escType.equals(EscType.ESC_SP.toString())) {
            in = printCrLf(in);
        } else if(escType.equals(EscType.ESC_LF.toString())) {
            in = printCrLf(in);
        } else if(escType.equals(EscType.ESC_UF.toString())) {
            in = printCrLf(in);
        } else if(escType.equals(EscType.ESC_B.toString())) {
            in = printCrLf(in);
        } else if(escType.equals(EscType.ESC_TL.toString())) {
            in = printCrLf(in);
        } else if(escType.equals(EscType.ESC_BL.toString())) {
            in = printCrLf(in);
        }   
        
        // Only the print-type commands listed above end their line; for any other escType the list
        // comes back unchanged.
        return in;
     }

    /**
     * ビットマップの一括登録
     * @param data ビットマップデータ
     */
    @Override
    public byte[] setBitmap(Bitmap[] data) {

        // 印字コード生成
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // FS q n writes n as the image count (its low 8 bits, through write(int)). Each image
        // follows as xL xH yL yH, with width and height both in units of 8 dots, then its
        // gray2imgY raster at threshold 200. For example, a 384x160 image gives 48, 0, 20, 0.
        out.write(FS);
        out.write('q');
        out.write(data.length);

        for (int i = 0; i < data.length; i++) {

            try {
                // ビットマップ読み込み
                int width = data[i].getWidth();
                int height = data[i].getHeight();

                // データ構造に基づき出力
                out.write(width / 8 % 256);
                out.write(width / 8 / 256);
                out.write(height / 8 % 256);
                out.write(height / 8 / 256);

                // グレースケール化しきい値：200
                out.write(gray2imgY(width, height, bmp2gray(data[i]), 200));
            } catch (IOException e) {
                // あまり通らない。
            }
        }
        // The registration command is returned to the caller rather than added to a print list.
        return out.toByteArray();
    }

    /**
     * ビットマップの登録
     * @param bitmapNumber イメージ番号
     * @param data ビットマップデータ（nullの場合は削除）
     */
    @Override
    public byte[] setBitmap(int bitmapNumber, Bitmap data) {

        // A null bitmap removes its number, so later printBitmap calls with that number fall back
        // to FS p.
        if (data == null) {
            // 削除
            imageMap.remove(bitmapNumber);
        } else {
            // The raster is made with gray2imgX at threshold 200 and stored with its pixel size.
            // Nothing prints until printBitmap is called, and a repeated number replaces the
            // earlier image.
            int width = data.getWidth();
            int height = data.getHeight();

            // データを保持
            imageMap.put(bitmapNumber, new ImageData(gray2imgX(width, height, bmp2gray(data), 200), width, height));
        }
        
        // 空データを返却。
        return new byte[] {};
    }

    /**
     * 改行コードを付加する。
     * @param List<byte[]> in
     * @return List<byte[]> バイト配列リスト
     */
    private List<byte[]> addCrLf(List<byte[]> in) {
        // The list must not be empty, because the last index is size - 1 and get would throw
        // IndexOutOfBoundsException. Every caller in this class checks the size first.
        int size = in.size();
        
        // 指定のバイトリストに対し改行を追加
        ByteArrayOutputStream out
            = new ByteArrayOutputStream();
        try {
            out.write(in.get(size - 1));  // Stream化
        } catch (IOException e) {
            // ここはあまり通らないので、未対処。
        }
        
        // 改行をつけたデータに入れる
        out.write(CR);
        out.write(LF);
        // The last array is replaced by a copy with CR and LF at its end, so the break joins the
        // previous data instead of becoming a new entry.
        in.set(size - 1, out.toByteArray());    // バイト配列に戻す
        return in;
    }
}
