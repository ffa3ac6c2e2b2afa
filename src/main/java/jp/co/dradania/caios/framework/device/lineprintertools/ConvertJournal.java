/*
 * Renders ESC-formatted print text as plain journal text. printNormal drops every ESC command and
 * keeps only the character width set by the size and reset commands. When that width is double,
 * changeDoubleSize pads each character with spaces. The width lives in mWidth and carries over
 * between calls. setCheckCharsetName supplies the charset that changeDoubleSize uses to measure
 * each character's byte length. Line breaks and both feed requests add a separate array holding
 * only LF, whatever amount is requested.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Escコマンドを判断をしてジャーナル用に変換・出力する。
 */
public class ConvertJournal extends LinePrinterConvertBase {

    // ESCを示す定数
    private final static byte ESC = 0x1b;
    // CRを示す定数
    private final static byte CR = 0x0d;
    // LFを示す定数
    private final static byte LF = 0x0a;

    // 文字コードセットの名前
    private String mCheckCharsetName = "";
    // 判定文字のフラグ
    private boolean isMultiByte = true;
    // 文字の横倍率
    private int mWidth = 1;
    private static final boolean isCRLF = false;

    /**
     * コンストラクタ
     */
    public ConvertJournal() {
        // With no charset given, the base converter encodes output as UTF-8.
        super("UTF-8");
    }

    /**
     * コンストラクタ
     */
    public ConvertJournal(String charsetName) {
        super(charsetName);

    }

    /**
     * Escコマンドを判断して印字データを加工する。
     * @param data 加工前の印字データ。
     * @return 加工後の印字データ。
     */
    @Override
    public List<byte[]> printNormal(List<byte[]> in, String data) {
        // Empty input adds nothing, so the list is returned untouched.
        int len = data.length();
        if (len == 0) {
            return in;
        }

        // Text for the whole call is collected here and encoded once at the end, so one call adds
        // at most one array to the list.
        StringBuilder out = new StringBuilder(128);
        int dataLen = data.length();
        while (0 < dataLen) {
            // Each pass handles the front of the remaining data: plain text before the next ESC, a
            // command starting at position 0, or all the rest when no ESC is left. Every branch
            // shortens data, so the loop always ends.
            int escPos = data.indexOf(ESC);
            if (escPos == -1) {
                // ESCなし
                out.append(changeDoubleSize(data));
                data = "";
                dataLen = 0;
            } else if (escPos == 0) {
                // Escあり
                // ESCコマンド～文字分割
                List<String> outList = escAnalyze(data);
                // escAnalyze gives the command type at index 0, the matched command text at index
                // 1 and parameters from index 2. With fewer than three entries the ESC is not a
                // recognised command, so it is kept as a literal character and scanning resumes
                // one character later.
                if (outList.size() < 3) {
                    out.append(data.substring(0, 1));
                    data = data.substring(1);
                    dataLen = data.length();
                    continue;
                }

                // ESCコマンド判定
                String escType = outList.get(0);
                // Only ESC_1C, ESC_2C, ESC_4C, ESC_HC and ESC_N change state here. ESC_3C changes
                // height only, so width is left as it is. Every other recognised command is simply
                // removed from the journal text.
                if (escType.equals(EscType.ESC_BC.toString())) {
                    // 反転モード
                } else if (escType.equals(EscType.ESC_UC.toString())) {
                    // 下線モード
                } else if (escType.equals(EscType.ESC_IC.toString())) {
                    // 斜体モード
                } else if (escType.equals(EscType.ESC_RC.toString())) {
                    // リバースモード
                } else if (escType.equals(EscType.ESC_RVC.toString())) {
                    // リバースビデオモード
                } else if (escType.equals(EscType.ESC_SC.toString())) {
                    // 送り方向指定
                } else if (escType.equals(EscType.ESC_1C.toString())) {
                    // 既定のサイズ
                    mWidth = 1;
                } else if (escType.equals(EscType.ESC_2C.toString())) {
                    // 横2倍サイズ
                    mWidth = 2;
                } else if (escType.equals(EscType.ESC_3C.toString())) {
                    // 縦2倍サイズ
                } else if (escType.equals(EscType.ESC_4C.toString())) {
                    // 横縦2倍サイズ
                    mWidth = 2;
                } else if (escType.equals(EscType.ESC_HC.toString())) {
                    // 横n倍サイズ
                    int width = Integer.valueOf(outList.get(3)).intValue();
                    // The journal renders only single or double width, so any other n falls back
                    // to 1; for example ESC_HC with n of 3 gives width 1. A non-numeric parameter
                    // makes Integer.valueOf throw NumberFormatException out of this method.
                    if ((1 <= width) && (width <= 2)) {
                        mWidth = width;
                    } else {
                        mWidth = 1;
                    }
                } else if (escType.equals(EscType.ESC_VC.toString())) {
                    // 縦n倍サイズ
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
                    mWidth = 1;
                } else if (escType.equals(EscType.ESC_TBC.toString())) {
                    // タブチェック
                } else if (escType.equals(EscType.ESC_TPC.toString())) {
                    // Plotter出力モード
                } else if (escType.equals(EscType.ESC_STC.toString())) {
                    // Speaker制御コマンド
                }

                // ESCコマンド削除
                data = data.substring(outList.get(1).length());
                // The command is cut off by the length of its matched text at index 1, so any text
                // that follows is handled on the next pass.
                dataLen = data.length();
            } else {
                // ESCあとにある
                out.append(changeDoubleSize(data.substring(0, escPos)));
                data = data.substring(escPos);
                dataLen = data.length();
            }
        }

        // getBytes from the base class encodes with the converter's charset. Input made only of
        // commands yields no bytes, and then nothing is added.
        byte[] response = getBytes(out.toString());
        if (response.length > 0) {
            in.add(response);
        }
        return in;
    }

    /**
     * 行送り
     */
    @Override
    public List<byte[]> feedLines(List<byte[]> in, int lines) {
         // printCrLfを呼ぶ
         in = printCrLf(in);

         // The line count is ignored: the journal records a single LF however many lines are fed.
         return in;
    }

    /**
     * 送り量実行
     */
    @Override
    public List<byte[]> feedUnits(List<byte[]> in, int cnt) {
        // printCrLfを呼ぶ
        in = printCrLf(in);

        // The unit count is ignored, and one LF is recorded.
        return in;
    }

    /**
     * 改行（印字）
     */
    @Override
    public List<byte[]> printCrLf(List<byte[]> in) {
        // Each line break is added as its own one-byte array holding only LF; it is not appended
        // to the previous text.
        byte[] response = new byte[1];
        response[0] = LF;

        in.add(response);

        return in;
    }

    /**
     * 文字を幅変更して出力
     */
    private String changeDoubleSize(String in) {
        // Width is set by the size commands in printNormal and stays in effect until another size
        // or reset command arrives.
        if (mWidth == 1) {
            return in;
        }
        StringBuilder out = new StringBuilder();

        int len = in.length();
        // In multibyte mode each character gets a leading space, plus a trailing space when its
        // encoding in mCheckCharsetName takes more than one byte. So "A" becomes " A", and a
        // two-byte character X becomes " X ".
        if (isMultiByte) {
            for (int loop = 0; loop < len; loop++) {
                try {
                    String ch = in.substring(loop, loop + 1);
                    // If the charset name is not supported, getBytes throws before any space is
                    // appended, so the catch writes the character unpadded.
                    byte[] bytes = ch.getBytes(mCheckCharsetName);
                    out.append(' ');
                    out.append(in.charAt(loop));
                    if (bytes.length > 1) {
                        // 全角文字
                        out.append(' ');
                    }
                }
                catch(UnsupportedEncodingException e) {
                    out.append(in.charAt(loop));
                }
            }
        } else {
            // Single-byte mode gives every character one leading space only.
            for (int loop = 0; loop < len; loop++) {
                char c = in.charAt(loop);
                out.append(' ');
                out.append(c);
            }
        }

        return out.toString();
    }

    /**
     * 文字コードセットを設定する。
     * @param checkCharsetName 文字コードセットの名前
     */
    public void setCheckCharsetName(String checkCharsetName) {
        // changeDoubleSize encodes each character with this name to decide whether it needs a
        // trailing pad.
        mCheckCharsetName = checkCharsetName;

        // 判定文字のフラグを設定
        if (mCheckCharsetName.equals("")) {
            isMultiByte = true;
        } else if (mCheckCharsetName.equals("")) {
            isMultiByte = true;
        } else if (mCheckCharsetName.equals("")) {
            isMultiByte = true;
        } else if (mCheckCharsetName.equals("")) {
            isMultiByte = false;
        } else {
            isMultiByte = false;
        }
    }
}
