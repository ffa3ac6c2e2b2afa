/*
 * Produces readable text in place of printer commands, so a caller can see which conversion
 * methods were called and with what arguments. Each text block ends every line with CRLF and is
 * turned into bytes by the base class's getBytes, using the charset name given at construction.
 * The list-returning methods add their block to the caller's list and return that same list; both
 * setBitmap methods return the bytes directly instead. printNormal is the only method that parses
 * input: it splits the string into plain text and escape sequences with the base class's
 * escAnalyze and writes one line for each piece. printCrLf adds nothing.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.graphics.Bitmap;

import java.util.List;

/**
 * プリンターで印字する文字列のESCを解析するダミークラス。
 * 呼び出したメソッドとパラメータを通知するだけのクラスです。
 */
public class ConvertDummy extends LinePrinterConvertBase {

    // ///////////////////////////////////////////////////////////////////////
    // 定数
    // ///////////////////////////////////////////////////////////////////////
    /** ESC文字 */
    private static final char ESC = 0x1b;
    /** 改行文字 */
    private static final String LF = "\r\n";

    // ///////////////////////////////////////////////////////////////////////
    // メソッド
    // ///////////////////////////////////////////////////////////////////////
    /**
     * コンストラクタ
     */
    public ConvertDummy() {
        // Passes UTF-8 as the charset name to the base class, which getBytes then uses for every
        // block this class produces.
        super("UTF-8");
    }

    /**
     * コンストラクタ
     * 
     * @param charsetName 文字列を変換する際のキャラクタセット
     */
    public ConvertDummy(final String charsetName) {
        super(charsetName);
    }

    /**
     * 文字列を印刷するためのメソッド。<br>
     */
    @Override
    public List<byte[]> printNormal(final List<byte[]> in, final String data) {

        List<String> outListA;
        // A null data string fails here with a NullPointerException before anything is added to
        // the list.
        int len = data.length();

        // 出力データがない
        if (len == 0) {
            // For empty data the caller's list comes back unchanged, with no block appended.
            return in;
        }

        // All pieces from one call are collected here and encoded only once at the end, so one
        // printNormal call adds at most one byte array to the list.
        StringBuilder out = new StringBuilder(128);
        int p;
        int dataLen = data.length();
        String sData = data;

        // Each pass removes a prefix from sData, either all of it, one ESC character, an analysed
        // sequence, or the text before the next ESC, until nothing remains.
        while (dataLen > 0) {
            p = sData.indexOf(ESC);

            // ESCが見つからない
            if (p == -1) {
                // With no ESC left, the rest of the string becomes the last line, and emptying
                // sData ends the loop.
                out.append(sData);
                out.append(LF);
                sData = "";
                dataLen = sData.length();
                continue;
            }

            // ファーストESC
            else if (p == 0) {
                // The code reads the analysis as follows: index 0 is the sequence type name, index
                // 1 is the matched sequence text, and indices 2 and 3 are the two parameters.
                outListA = escAnalyze(sData);

                // With fewer than three entries the ESC is written as a literal character and only
                // that one character is dropped, so the text after it is scanned again on the next
                // pass.
                if (outListA.size() < 3) {
                    // エスケープシーケンスではないので、ESCを文字列として追加する
                    out.append(sData.substring(0, 1));

                    // ESCを削除する
                    sData = sData.substring(1);
                    dataLen = sData.length();
                    continue;
                }

                // The type is matched against EscType constants by their toString text. A type
                // that matches none of the branches writes nothing, but its sequence is still
                // removed below.
                String escType = outListA.get(0);

                if (escType.equals(EscType.ESC_BC.toString())) {
                    // Every branch writes the same form of line, a short tag followed by the two
                    // parameters in brackets. For example, parameters "1" and "2" give "ESC bC
                    // [1][2]" followed by CRLF.
                    String text = String.format("ESC bC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_UC.toString())) {
                    String text = String.format("ESC uC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_IC.toString())) {
                    String text = String.format("ESC iC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_RC.toString())) {
                    String text = String.format("ESC rC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_RVC.toString())) {
                    String text = String.format("ESC rvC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_SC.toString())) {
                    String text = String.format("ESC sC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_1C.toString())) {
                    String text = String.format("ESC 1C [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_2C.toString())) {
                    String text = String.format("ESC 2C [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_3C.toString())) {
                    String text = String.format("ESC 3C [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_4C.toString())) {
                    String text = String.format("ESC 4C [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_HC.toString())) {
                    String text = String.format("ESC hC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_VC.toString())) {
                    String text = String.format("ESC vC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_FC.toString())) {
                    String text = String.format("ESC fC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_CA.toString())) {
                    String text = String.format("ESC cA [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_RA.toString())) {
                    String text = String.format("ESC rA [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_LA.toString())) {
                    String text = String.format("ESC lA [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_N.toString())) {
                    String text = String.format("ESC N [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_TBC.toString())) {
                    String text = String.format("ESC tbC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_TPC.toString())) {
                    String text = String.format("ESC tpC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }
                else if (escType.equals(EscType.ESC_STC.toString())) {
                    String text = String.format("ESC stC [%s][%s]", outListA.get(2), outListA.get(3));
                    out.append(text);
                    out.append(LF);
                }

                // エスケープシーケンスを入力から削る
                sData = sData.substring(outListA.get(1).length());
                dataLen = sData.length();

            }

            // エスケープシーケンスではないので、文字列として追加する
            else {
                // The text before the ESC becomes its own line, but the ESC itself is kept. For
                // example, "ab" + ESC + "..." writes "ab" plus CRLF and leaves ESC + "...", which
                // the next pass handles in the sequence branch.
                out.append(sData.substring(0, p));
                out.append(LF);

                // ESCの手前までを削る
                sData = sData.substring(p);
                dataLen = sData.length();
            }

        }

        byte[] response = getBytes(out.toString());
        // The output can be empty when every sequence had an unmatched type, and in that case no
        // empty array is added.
        if (response.length > 0) {
            in.add(response);
        }

        return in;
    }

    /**
     * カット命令の文字を返す。
     */
    @Override
    public List<byte[]> cutPaper(List<byte[]> in, int percentage) {
        // Unlike printNormal, this always appends exactly one block. For example, a percentage of
        // 50 adds "ESC cutPaper(50)" plus CRLF.
        String out = "ESC cutPaper(" + percentage + ")" + LF;
        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * ビットマップを印字するための命令。
     */
    @Override
    public List<byte[]> printBitmap(List<byte[]> in, int bitmapNumber) {
        String out = "ESC printBitmap(" + bitmapNumber + ")" + LF;
        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * ビットマップをプリンタに登録するための命令。
     */
    @Override
    public byte[] setBitmap(int bitmapNumber, Bitmap data) {
        String out = "ESC setBitmap(" + bitmapNumber + ")" + LF;
        // A second line gives the bitmap's size and config, for example " 384x200 ARGB_8888". A
        // null bitmap throws here.
        out = out + " " + data.getWidth() + "x" + data.getHeight() + " " + data.getConfig() + LF;
        return getBytes(out);
    }

    /**
     * Bitmapをデバイスにセットするのに必要なコマンドを返す。
     * 
     * @return プリンターにセットするのに必要なコマンドのバイト配列
     */
    @Override
    public byte[] setBitmap(Bitmap[] data) {
        // The header is written even for an empty array, so the result is never empty. A null
        // array throws at the loop.
        StringBuilder out = new StringBuilder(50);
        out.append("ESC setBitmap()");
        out.append(LF);

        for (int loop = 0; loop < data.length; loop++) {
            // Each bitmap gets a line holding its array index, its size and its config, for
            // example " 0 384x200 ARGB_8888" for the first one.
            String text = String.format(" %d %dx%d %s", loop, data[loop].getWidth(), data[loop].getHeight(), data[loop]
                    .getConfig());
            out.append(text);
            out.append(LF);
        }

        return getBytes(out.toString());
    }

    /**
     * 印字開始時に先頭ロゴを印字する。
     */
    @Override
    public List<byte[]> printTopLogo(List<byte[]> in) {
        // The same one-line pattern is also used by printBottomLogo, printStamp and the feed
        // methods, each writing its method name and any argument.
        String out = "ESC printTopLogo()" + LF;
        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * 印字終了時に最終ロゴを印字する。
     */
    @Override
    public List<byte[]> printBottomLogo(List<byte[]> in) {
        String out = "ESC printBottomLogo()" + LF;
        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * スタンプを印字する。
     */
    @Override
    public List<byte[]> printStamp(List<byte[]> in) {
        String out = "ESC printStamp()" + LF;
        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * n行分紙送りする。
     */
    @Override
    public List<byte[]> feedLines(List<byte[]> in, int lines) {
        // The line count is written exactly as given, with no range check, so zero or negative
        // values appear unchanged.
        String out = "ESC feedLines(" + lines + ")" + LF;
        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * プリンタの機種別の1単位で紙送りする。
     */
    @Override
    public List<byte[]> feedUnits(List<byte[]> in, int cnt) {
        String out = "ESC feedUnits(" + cnt + ")" + LF;
        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * n行分逆送りする。
     */
    @Override
    public List<byte[]> feedReverse(List<byte[]> in, int lines) {
        String out = "ESC feedReverse(" + lines + ")" + LF;
        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * バーコードを印字する。
     */
    @Override
    public List<byte[]> barCode(List<byte[]> in, BarCodeSymbology symbology, int widht, int heigth,
            BarCodeAlignment alignment, BarCodeTextPosition textPosition, final String data) {
        // The symbology is not written, and the remaining arguments each get their own labelled
        // line, using the parameter spellings as they stand.
        String out = "ESC barCode()" + LF;
        out = out + " widht        = " + widht + LF;
        out = out + " heigth       = " + heigth + LF;
        out = out + " alignment    = " + alignment + LF;
        out = out + " textPosition = " + textPosition + LF;
        out = out + " data         = [" + data + "]" + LF;

        in.add(getBytes(out));
        return in;
    }

    /**
     * 2次元バーコード(QRコード)を印字する。
     */
    @Override
    public List<byte[]> twoDimensionCode(List<byte[]> in, BarCodeSymbology symbology, int n1, int n2, int n3, int n4,
            int errorLevel, BarCodeAlignment alignment, String data) {
        // Only the data string is written. Symbology, n1 to n4, errorLevel and alignment are not
        // included in the text.
        String out = "ESC QRCode()" + LF;
        out = out + " data         = [" + data + "]" + LF;

        in.add(getBytes(out));
        return in;
    }

    /**
     * 罫線を印字する命令。
     */
    @Override
    public List<byte[]> ruledLine(List<byte[]> in, int positionS, int positionL, int direction, int width, int style,
            int color) {
        // Each of the six numeric arguments is written on its own labelled line, in parameter
        // order.
        String out = "ESC ruledLine()" + LF;
        out = out + " positionStart = " + positionS + LF;
        out = out + " positionLen   = " + positionL + LF;
        out = out + " direction     = " + direction + LF;
        out = out + " width         = " + width + LF;
        out = out + " style         = " + style + LF;
        out = out + " color         = " + color + LF;

        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * 指定したフォントを選択する。
     */
    @Override
    public List<byte[]> fontSelect(List<byte[]> in, int number) {
        String out = "ESC fontSelect(" + number + ")" + LF;
        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * 背景の設定を通知する。
     */
    @Override
    public List<byte[]> background(List<byte[]> in, boolean on, int number) {
        // The boolean is written as true or false, so on = true and number = 2 give "ESC
        // background(true, 2)" plus CRLF.
        String out = "ESC background(" + on + ", " + number + ")" + LF;
        byte[] response = getBytes(out);
        in.add(response);
        return in;
    }

    /**
     * 何も追加せずにそのまま返す。
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> in) {
        // The list is returned unchanged, so no line-break text reaches the output for this call.
        return in;
    }

}
