/*
 * Splits text with embedded control characters into tokens and offers hooks that turn them into
 * printer byte chunks, plus bitmap helpers for raster images. A caller feeds escSplit the rest of
 * its input repeatedly; each call yields a token type name, the token text and the remainder, and
 * passes sequences starting with ESC '|' to escAnalyze. escAnalyze reads prefix characters, a
 * decimal argument, up to two lowercase letters and one uppercase command letter, then for some
 * commands a payload whose length is that argument, split into fields by analyzeR, analyzeQ or
 * analyzeDL. bmp2gray feeds gray2imgX or gray2imgY to build 1-bit images.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses pass a charset name to the constructor and override the hooks that return their input
 * unchanged; the parsing and image methods are shared as they are.
 */
public abstract class LinePrinterConvertBase {
    /**
     * Token types; escSplit and escAnalyze return them as the first list entry through toString(),
     * which gives the constant's name, so callers compare strings. ESC_NORMAL marks plain text,
     * ESC_CRLF a line break and ESC_ERROR an ESC that could not be parsed; the rest name the
     * commands escAnalyze recognizes.
     */
    public enum EscType {
        ESC_ERROR, ESC_NORMAL, ESC_CRLF,
        ESC_P, ESC_FP, ESC_SP, ESC_B, ESC_TL, ESC_BL, ESC_SL,
        ESC_LF, ESC_UF, ESC_RF, ESC_R, ESC_Q, ESC_DL, ESC_FT,
        ESC_BC, ESC_UC, ESC_IC, ESC_RC, ESC_RVC, ESC_SC,
        ESC_1C, ESC_2C, ESC_3C, ESC_4C, ESC_HC, ESC_VC,
        ESC_FC, ESC_CA, ESC_RA, ESC_LA,
        ESC_N, ESC_TBC, ESC_TPC, ESC_STC,
        ESC_E, ESC_BB, ESC_H, ESC_I, ESC_D,
    };
    /**
     * Parameter types for the barCode and twoDimensionCode hooks; nothing in this class reads
     * them.
     */
    public enum BarCodeSymbology {
        BAR_UPCA, BAR_UPCE, BAR_JAN8, BAR_JAN13, BAR_ITF,
        BAR_CODABAR, BAR_CODE39, BAR_CODE93, BAR_CODE128, BAR_QRCODE
    };
    public enum BarCodeAlignment{
        BAR_LEFT, BAR_CENTER, BAR_RIGHT
    };
    public enum BarCodeTextPosition{
        BAR_NONE, BAR_ABOVE, BAR_BELOW
    };

    /**
     * Control characters that escSplit treats as token boundaries; printCrLf writes CR and LF as
     * bytes 13 and 10.
     */
    private static final char ESC = 0x1b;
    private static final char CR = '\r';
    private static final char LF = '\n';

    /**
     * Set once by the constructor from the given charset name; getBytes delegates all text
     * encoding to it.
     */
    protected Encoding mEncoding = null;

    protected LinePrinterConvertBase(String charsetName) {
        mEncoding = new Encoding(charsetName);
    }

    /**
     * Encodes text for the printer through mEncoding, so output uses the charset chosen at
     * construction.
     */
    protected byte[] getBytes(String in) {
        return mEncoding.getBytes(in);
    }

    /**
     * Default hook: like the other List-returning hooks from here through deviceSelect, it returns
     * in untouched and adds no bytes; a subclass overrides it to append its printer's own commands
     * for the data.
     */
    public List<byte[]> printNormal(List<byte[]> in, String data) {
        return in;
    }

    public List<byte[]> cutPaper(List<byte[]> in, int percentage) {
        return in;
    }

    public List<byte[]> printBitmap(List<byte[]> in, int bitmapNumber) {
        return in;
    }

    /**
     * Both setBitmap overloads return an empty array by default, meaning no image registration
     * bytes.
     */
    public byte[] setBitmap(int bitmapNumber, Bitmap data) {
        return new byte[0];
    }

    public byte[] setBitmap(Bitmap[] data) {
        return new byte[0];
    }

    public List<byte[]> printTopLogo(List<byte[]> in) {
        return in;
    }

    public List<byte[]> printBottomLogo(List<byte[]> in) {
        return in;
    }

    public List<byte[]> printStamp(List<byte[]> in) {
        return in;
    }

    public List<byte[]> feedLines(List<byte[]> in, int lines) {
        return in;
    }

    public List<byte[]> feedUnits(List<byte[]> in, int cnt) {
        return in;
    }

    public List<byte[]> feedReverse(List<byte[]> in, int lines) {
        return in;
    }

    public List<byte[]> barCode(List<byte[]> in, BarCodeSymbology symbology, int widht, int heigth, BarCodeAlignment alignment, BarCodeTextPosition textPosition, String data) {
        return in;
    }

    public List<byte[]> twoDimensionCode(List<byte[]> in, BarCodeSymbology symbology, int n1, int n2, int n3, int n4, int errorLevel, BarCodeAlignment alignment, String data) {
        return in;
    }

    public List<byte[]> ruledLine(List<byte[]> in, int positionS, int positionL, int direction, int width, int style, int color) {
        return in;
    }

    public List<byte[]> fontSelect(List<byte[]> in, int number) {
        return in;
    }

    public List<byte[]> background(List<byte[]> in, boolean on, int number) {
        return in;
    }

    public List<byte[]> receipt(List<byte[]> in, String data) {
        return in;
    }

    public List<byte[]> deviceSelect(List<byte[]> in, boolean enableDev1, boolean enableDev2, boolean enableDev3) {
        return in;
    }

    /**
     * Appends one new two-byte element, CR then LF, to the caller's list and returns that same
     * list, so calls can be chained in the same in-and-return style as the other hooks.
     */
    public List<byte[]> printCrLf(List<byte[]> in) {
        byte[] out = new byte[2];
        out[0] = CR;
        out[1] = LF;
        in.add(out);
        return in;
    }

    /**
     * Overload taking a token type name, left as a no-op returning in; the one-argument version is
     * the one that writes bytes.
     */
    public List<byte[]> printCrLf(List<byte[]> in, String escType) {
        return in;
    }

    /**
     * Returns three entries for one token: type name, token text and the remaining input, letting
     * a caller loop on the third entry. Text before the first ESC, CR or LF is one ESC_NORMAL
     * token; a control character at the start becomes its own token. Example: "AB\r\nC" gives
     * [ESC_NORMAL, "AB", "\r\nC"], and the next call on "\r\nC" gives [ESC_CRLF, "\r\n", "C"].
     * Empty input returns an empty list.
     */
    public List<String> escSplit(String in) {
        List<String> response = new ArrayList<String>();
        String out;
        int len = in.length();
        if (len == 0) {
            return response;
        }
        StringBuilder text = new StringBuilder();
        for (int loop = 0; loop < len; loop++) {
            char ch = in.charAt(loop);
            // A non-empty text buffer means the ESC is not at index 0: the text before it is
            // returned and parsing of the ESC is left to the next call on the remainder.
            if (ch == ESC) {
                if (text.length() > 0) {
                    response.add(EscType.ESC_NORMAL.toString());
                    response.add(text.toString());
                    out = in.substring(loop);
                    response.add(out);
                }
                else {
                    // Text is empty, so the ESC is at index 0 and escAnalyze can parse from the
                    // string's start; only its type and sequence text are kept, while the prefix,
                    // digits and payload fields it also returns are dropped here.
                    List<String> esc = escAnalyze(in);
                    if (esc.size() > 2) {
                        response.add(esc.get(0));
                        out = esc.get(1);
                        response.add(out);
                        // The sequence starts at index 0, so its length is exactly where the
                        // remainder begins.
                        out = in.substring(out.length());
                        response.add(out);
                    }
                }
                break;
            }
            else if (ch == CR) {
                if (text.length() > 0) {
                    response.add(EscType.ESC_NORMAL.toString());
                    response.add(text.toString());
                    out = in.substring(loop);
                    response.add(out);
                }
                else {
                    response.add(EscType.ESC_CRLF.toString());
                    // CR is the whole string; checked before charAt(loop + 1), which would
                    // otherwise be out of range.
                    if (len == 1) {
                        response.add(in);
                        response.add("");
                    }
                    else {
                        // CR LF is consumed as one two-character token; a CR followed by anything
                        // else is a one-character token.
                        char next = in.charAt(loop + 1);
                        if (next ==  LF) {
                            out = in.substring(0, 2);
                            response.add(out);
                            out = in.substring(2);
                            response.add(out);
                        }
                        else {
                            out = in.substring(0, 1);
                            response.add(out);
                            out = in.substring(1);
                            response.add(out);
                        }
                    }
                }
                break;
            }
            else if (ch == LF) {
                if (text.length() > 0) {
                    response.add(EscType.ESC_NORMAL.toString());
                    response.add(text.toString());
                    out = in.substring(loop);
                    response.add(out);
                }
                else {
                    response.add(EscType.ESC_CRLF.toString());
                    out = in.substring(0, 1);
                    response.add(out);
                    out = in.substring(1);
                    response.add(out);
                }
                break;
            }
            // Only ordinary characters reach here; every control-character branch ends the loop.
            text.append(ch);
        }
        // An empty result has two causes: no ESC, CR or LF at all, so the whole input is one text
        // token with an empty remainder, or an ESC at index 0 that escAnalyze rejected.
        if (response.size() == 0){
            if (text.length() > 0) {
                response.add(EscType.ESC_NORMAL.toString());
                response.add(in);
                out = "";
                response.add(out);
            }
            else {
                // For a rejected ESC the token text is empty and the remainder drops just the ESC
                // character, so the next call progresses instead of rejecting the same input
                // again; the characters after it are then scanned as ordinary text.
                response.add(EscType.ESC_ERROR.toString());
                out = "";
                response.add(out);
                out = in.substring(1);
                response.add(out);
            }
        }
        return response;
    }

    /**
     * Parses one ESC '|' sequence at the start of in, ESC being the 0x1b character. The result is
     * empty on any failure; on success it is the type name, the whole sequence text, the prefix
     * string and the digit string, followed for payload commands by the payload or its fields.
     * Example: ESC|2C gives [ESC_2C, ESC|2C, "", "2"]. Before the command letter the order is
     * fixed: prefix characters, digits, lowercase letters, and a character of an earlier class
     * after a later one fails.
     */
    public List<String> escAnalyze(String in) {
        List<String> response = new ArrayList<String>();
        char ch;
        int len = in.length();
        // Anything not starting with ESC followed by | is rejected at once, including a lone ESC.
        if (len < 2) {
            return response;
        }
        if (in.charAt(0) != ESC) {
            return response;
        }
        if (in.charAt(1) != '|') {
            return response;
        }
        // step1 holds the prefix (|, !, *), step2 the decimal argument, step3 the lowercase
        // letters, step4 the uppercase command letter; step records the latest class seen, 1 to 4,
        // and becomes 5 once a payload is expected.
        StringBuilder step1 = new StringBuilder();
        StringBuilder step2 = new StringBuilder();
        StringBuilder step3 = new StringBuilder();
        StringBuilder step4 = new StringBuilder();
        int step = 1;
        for (int loop = 2; loop < len; loop++) {
            ch = in.charAt(loop);
            if (step <= 4) {
                // Prefix characters are accepted only while step is 1; for example ESC|!... gives
                // prefix "!" and ESC||!... gives "|!", after which another prefix character fails.
                if ((ch == '|') || (ch == '!') || (ch == '*')) {
                    if (step > 1) {
                        return response;
                    }
                    step1.append(ch);
                    // a leading '|' may be followed by one more prefix character
                    if ((ch != '|') || (step1.length() > 1)) {
                        step = 2;
                    }
                }
                else if (('0' <= ch) && (ch <= '9')) {
                    if (step > 2) {
                        return response;
                    }
                    step2.append(ch);
                    step = 2;
                }
                else if (('a' <= ch) && (ch <= 'z')) {
                    if (step > 3) {
                        return response;
                    }
                    step3.append(ch);
                    step = 3;
                    if (step3.length() > 2) {
                        return response;
                    }
                }
                else if (('A' <= ch) && (ch <= 'Z')) {
                    step4.append(ch);
                    step = 4;
                    // cA, rA and lA take no prefix and no argument, e.g. ESC|cA. Each branch that
                    // does not wait for a payload ends the scan with break, whether or not a type
                    // was found.
                    if (step4.toString().equals("A")) {
                        if (step3.toString().equals("c")) {
                            if ((step2.length() == 0) && (step1.length() == 0)) {
                                response.add(EscType.ESC_CA.toString());
                            }
                        }
                        else if (step3.toString().equals("r")) {
                            if ((step2.length() == 0) && (step1.length() == 0)) {
                                response.add(EscType.ESC_RA.toString());
                            }
                        }
                        else if (step3.toString().equals("l")) {
                            if ((step2.length() == 0) && (step1.length() == 0)) {
                                response.add(EscType.ESC_LA.toString());
                            }
                        }
                        // Only on a match are the sequence text (index 0 through the command
                        // letter), the prefix and the argument appended, so a failed match returns
                        // an empty list.
                        if (response.size() > 0) {
                            response.add(in.substring(0, loop+1));
                            response.add(step1.toString());
                            response.add(step2.toString());
                        }
                        break;
                    }
                    else if (step4.toString().equals("B")) {
                        if (step3.toString().length() == 0) {
                            if ((step2.length() > 0) && (step1.length() == 0)) {
                                response.add(EscType.ESC_B.toString());
                            }
                        }
                        else if (step3.toString().equals("b")) {
                            if ((step1.toString().equals("|")) || (step1.toString().equals("|!"))) {
                                response.add(EscType.ESC_BB.toString());
                            }
                        }
                        if (response.size() > 0) {
                            response.add(in.substring(0, loop+1));
                            response.add(step1.toString());
                            response.add(step2.toString());
                        }
                        break;
                    }
                    else if (step4.toString().equals("C")) {
                        if (step3.toString().length() == 0) {
                            // Exactly one digit 1 to 4 with no prefix; ESC|12C matches none of
                            // these.
                            if (step2.toString().equals("1")) {
                                if (step1.length() == 0) {
                                    response.add(EscType.ESC_1C.toString());
                                }
                            }
                            else if (step2.toString().equals("2")) {
                                if (step1.length() == 0) {
                                    response.add(EscType.ESC_2C.toString());
                                }
                            }
                            else if (step2.toString().equals("3")) {
                                if (step1.length() == 0) {
                                    response.add(EscType.ESC_3C.toString());
                                }
                            }
                            else if (step2.toString().equals("4")) {
                                if (step1.length() == 0) {
                                    response.add(EscType.ESC_4C.toString());
                                }
                            }
                        }
                        else if (step3.toString().equals("b")) {
                            if (step2.length() == 0) {
                                if ((step1.length() == 0) || (step1.toString().equals("!"))) {
                                    response.add(EscType.ESC_BC.toString());
                                }
                            }
                        }
                        else if (step3.toString().equals("u")) {
                            if ((step1.length() == 0) || (step1.toString().equals("!"))) {
                                response.add(EscType.ESC_UC.toString());
                            }
                        }
                        else if (step3.toString().equals("i")) {
                            if (step2.length() == 0) {
                                if ((step1.length() == 0) || (step1.toString().equals("!"))) {
                                    response.add(EscType.ESC_IC.toString());
                                }
                            }
                        }
                        else if (step3.toString().equals("r")) {
                            if (step1.length() == 0) {
                                response.add(EscType.ESC_RC.toString());
                            }
                        }
                        else if (step3.toString().equals("rv")) {
                            if (step2.length() == 0) {
                                if ((step1.length() == 0) || (step1.toString().equals("!"))) {
                                    response.add(EscType.ESC_RVC.toString());
                                }
                            }
                        }
                        else if (step3.toString().equals("s")) {
                            if (step1.length() == 0) {
                                response.add(EscType.ESC_SC.toString());
                            }
                        }
                        else if (step3.toString().equals("h")) {
                            if (step2.length() > 0) {
                                if (step1.length() == 0) {
                                    response.add(EscType.ESC_HC.toString());
                                }
                            }
                        }
                        else if (step3.toString().equals("v")) {
                            if (step2.length() > 0) {
                                if (step1.length() == 0) {
                                    response.add(EscType.ESC_VC.toString());
                                }
                            }
                        }
                        else if (step3.toString().equals("f")) {
                            // fC takes either no argument or exactly nine digits; any other
                            // argument length matches nothing.
                            if (step1.length() == 0) {
                                if (step2.length() == 0) {
                                    response.add(EscType.ESC_FC.toString());
                                }
                                else if (step2.length() == 9) {
                                    String r = step2.substring(0, 3);
                                    String g = step2.substring(3, 6);
                                    String b = step2.substring(6, 9);
                                    if ((Integer.valueOf(r) <= 255) && (Integer.valueOf(g) <= 255) && (Integer.valueOf(b) <= 255)) {
                                        response.add(EscType.ESC_FC.toString());

                                    }

                                }
                            }
                        }
                        else if (step3.toString().equals("tb")) {
                            if (step2.length() == 0) {
                                if ((step1.length() == 0) || (step1.toString().equals("!"))) {
                                    response.add(EscType.ESC_TBC.toString());
                                }
                            }
                        }
                        else if (step3.toString().equals("tp")) {
                            if (step2.length() == 0) {
                                if ((step1.length() == 0) || (step1.toString().equals("!"))) {
                                    response.add(EscType.ESC_TPC.toString());
                                }
                            }
                        }
                        else if (step3.toString().equals("st")) {
                            if ((step1.length() == 0) || (step1.toString().equals("!"))) {
                                response.add(EscType.ESC_STC.toString());
                            }
                        }
                        if (response.size() > 0) {
                            response.add(in.substring(0, loop+1));
                            response.add(step1.toString());
                            response.add(step2.toString());
                        }
                        break;
                    }
                    else if (step4.toString().equals("D")) {
                        if (step3.toString().length() == 0) {
                            if (step1.toString().equals("|")) {
                                if ((step2.toString().equals("0")) ||
                                        (step2.toString().equals("1")) ||
                                        (step2.toString().equals("2")) ||
                                        (step2.toString().equals("3")) ||
                                        (step2.toString().equals("4")) ||
                                        (step2.toString().equals("5")) ||
                                        (step2.toString().equals("6")) ||
                                        (step2.toString().equals("7"))) {
                                    response.add(EscType.ESC_D.toString());
                                }
                            }
                        }
                        if (response.size() > 0) {
                            response.add(in.substring(0, loop+1));
                            response.add(step1.toString());
                            response.add(step2.toString());
                        }
                        break;
                    }
                    else if (step4.toString().equals("E")) {
                        if ((step3.toString().length() != 0) || (step2.length() <= 0) || (step1.length() != 0)) {
                            return response;
                        }
                        step = 5;
                    }
                    else if (step4.toString().equals("F")) {
                        if (step3.toString().equals("l")) {
                            if (step1.length() == 0) {
                                response.add(EscType.ESC_LF.toString());
                            }
                        }
                        else if (step3.toString().equals("u")) {
                            if (step1.length() == 0) {
                                response.add(EscType.ESC_UF.toString());
                            }
                        }
                        else if (step3.toString().equals("r")) {
                            if (step1.length() == 0) {
                                response.add(EscType.ESC_RF.toString());
                            }
                        }
                        if (response.size() > 0) {
                            response.add(in.substring(0, loop+1));
                            response.add(step1.toString());
                            response.add(step2.toString());
                        }
                        break;
                    }
                    else if (step4.toString().equals("L")) {
                        if (step3.toString().equals("d")) {
                            if ((step2.length() <= 0) || (!step1.toString().equals("*"))) {
                                return response;
                            }
                            step = 5;
                        }
                        else {
                            if (step3.toString().equals("t")) {
                                if (step2.length() == 0) {
                                    if (step1.length() == 0) {
                                        response.add(EscType.ESC_TL.toString());
                                    }
                                }
                            }
                            else if (step3.toString().equals("b")) {
                                if (step2.length() == 0) {
                                    if (step1.length() == 0) {
                                        response.add(EscType.ESC_BL.toString());
                                    }
                                }
                            }
                            else if (step3.toString().equals("s")) {
                                if (step2.length() == 0) {
                                    if (step1.length() == 0) {
                                        response.add(EscType.ESC_SL.toString());
                                    }
                                }
                            }
                            if (response.size() > 0) {
                                response.add(in.substring(0, loop+1));
                                response.add(step1.toString());
                                response.add(step2.toString());
                            }
                            break;
                        }
                    }
                    else if (step4.toString().equals("N")) {
                        if (step3.length() == 0) {
                            if (step2.length() == 0) {
                                if (step1.length() == 0) {
                                    response.add(EscType.ESC_N.toString());
                                }
                            }
                        }
                        if (response.size() > 0) {
                            response.add(in.substring(0, loop+1));
                            response.add(step1.toString());
                            response.add(step2.toString());
                        }
                        break;
                    }
                    else if (step4.toString().equals("P")) {
                        if (step3.toString().length() == 0) {
                            if (step1.length() == 0) {
                                response.add(EscType.ESC_P.toString());
                            }
                        }
                        else if (step3.toString().equals("f")) {
                            if (step1.length() == 0) {
                                response.add(EscType.ESC_FP.toString());
                            }
                        }
                        else if (step3.toString().equals("s")) {
                            if (step1.length() == 0) {
                                response.add(EscType.ESC_SP.toString());
                            }
                        }
                        if (response.size() > 0) {
                            response.add(in.substring(0, loop+1));
                            response.add(step1.toString());
                            response.add(step2.toString());
                        }
                        break;
                    }
                    else if (step4.toString().equals("R")) {
                        if ((step3.length() != 0) || (step2.length() <= 0)
                                || ((step1.toString().length() != 0) && (!step1.toString().equals("*")))) {
                            return response;
                        }
                        step = 5;
                    }
                    else if (step4.toString().equals("Q")) {
                        if ((step3.length() != 0) || (step2.length() <= 0)
                                || ((step1.toString().length() != 0) && (!step1.toString().equals("*")))) {
                            return response;
                        }
                        step = 5;
                    }
                    else if (step4.toString().equals("T")) {
                        if (step3.toString().equals("f")) {
                            if (step2.length() > 0) {
                                if (step1.length() == 0) {
                                    response.add(EscType.ESC_FT.toString());
                                }
                            }
                        }
                        if (response.size() > 0) {
                            response.add(in.substring(0, loop+1));
                            response.add(step1.toString());
                            response.add(step2.toString());
                        }
                        break;
                    }
                    else if (step4.toString().equals("H"))
                    {
                        if ((step3.toString().length() != 0) || (step2.length() <= 0) || (!step1.toString().equals("|"))) {
                            return response;
                        }
                        step = 5;
                    }
                    else if (step4.toString().equals("I"))
                    {
                        if ((step3.toString().length() != 0) || (step2.length() <= 0) || (!step1.toString().equals("|"))) {
                            return response;
                        }
                        step = 5;
                    }
                }
                else {
                    return response;
                }
            }
            else {
                if (step4.toString().equals("E")) {
                    // step2 holds only digits here, since every payload command required a
                    // non-empty argument.
                    int dataLen = Integer.valueOf(step2.toString());
                    // If the string ends before the declared payload does, nothing is added and
                    // the result is empty; a sequence that ends right at its command letter never
                    // reaches this branch and is empty too.
                    if (in.length() >= (loop + dataLen)) {
                        String data = in.substring(loop, loop + dataLen);
                        response.add(EscType.ESC_E.toString());
                        response.add(in.substring(0, loop + dataLen));
                        response.add(step1.toString());
                        response.add(step2.toString());
                        response.add(data);
                    }
                }
                else if (step4.toString().equals("Q")) {
                    int dataLen = Integer.valueOf(step2.toString());
                    if (in.length() >= (loop + dataLen)) {
                        String data = in.substring(loop, loop + dataLen);
                        response.add(EscType.ESC_Q.toString());
                        response.add(in.substring(0, loop + dataLen));
                        response.add(step1.toString());
                        response.add(step2.toString());
                        // analyzeQ appends the payload fields or clears the whole list, type
                        // included, so a malformed payload makes the parse fail as a whole.
                        analyzeQ(data, response);
                    }
                }
                else if (step4.toString().equals("R")) {
                    int dataLen = Integer.valueOf(step2.toString());
                    if (in.length() >= (loop + dataLen)) {
                        String data = in.substring(loop, loop + dataLen);
                        response.add(EscType.ESC_R.toString());
                        response.add(in.substring(0, loop + dataLen));
                        response.add(step1.toString());
                        response.add(step2.toString());
                        // As with Q, analyzeR either extends the result or wipes it.
                        analyzeR(data, response);
                    }
                }
                else if (step4.toString().equals("L")) {
                    int dataLen = Integer.valueOf(step2.toString());
                    if (in.length() >= (loop + dataLen)) {
                        String data = in.substring(loop, loop + dataLen);
                        response.add(EscType.ESC_DL.toString());
                        response.add(in.substring(0, loop + dataLen));
                        response.add(step1.toString());
                        response.add(step2.toString());
                        // dL payloads go to analyzeDL, which likewise either extends or wipes the
                        // result.
                        analyzeDL(data, response);
                    }
                }
                else if (step4.toString().equals("H")) {
                    int dataLen = Integer.valueOf(step2.toString());
                    if (in.length() >= (loop + dataLen)) {
                        // H is accepted only with a declared length of exactly 222.
                        if (dataLen == 222) {
                            String data = in.substring(loop, loop + dataLen);
                            response.add(EscType.ESC_H.toString());
                            response.add(in.substring(0, loop + dataLen));
                            response.add(step1.toString());
                            response.add(step2.toString());
                            response.add(data);
                        }
                    }
                }
                else if (step4.toString().equals("I")) {
                    int dataLen = Integer.valueOf(step2.toString());
                    if (in.length() >= (loop + dataLen)) {
                        String data = in.substring(loop, loop + dataLen);
                        response.add(EscType.ESC_I.toString());
                        response.add(in.substring(0, loop + dataLen));
                        response.add(step1.toString());
                        response.add(step2.toString());
                        response.add(data);
                    }
                }
                // Whatever the payload outcome, the scan stops here; the payload was already taken
                // with substring.
                break;
            }
        }
        return response;
    }

    /**
     * Splits an R payload of the form s<v>h<v>w<v>a<v>t<v>d<v>e into six fields, appended to
     * response in that order; any failure clears response entirely. Marker letters must come in
     * exactly this order, and a marker out of order, or any character before the first s, ends the
     * scan, so only the d field can contain these letters. Example: s10h20w30a-1t-11dXYZe yields
     * 10, 20, 30, -1, -11, XYZ.
     */
    protected void analyzeR(String data, List<String> response) {
        StringBuilder s = new StringBuilder();
        StringBuilder h = new StringBuilder();
        StringBuilder w = new StringBuilder();
        StringBuilder a = new StringBuilder();
        StringBuilder t = new StringBuilder();
        StringBuilder d = new StringBuilder();
        int len = data.length();
        // An empty payload also clears the type and sequence already in response, so escAnalyze
        // returns nothing.
        if (len == 0) {
            response.clear();
            return;
        }
        int step = 0;
        for (int loop = 0; loop < len; loop++) {
            char c = data.charAt(loop);
            if (c == 's') {
                if (step == 0) {
                    step = 1;
                }
                else {
                    break;
                }
            }
            else if (c == 'h') {
                if (step == 1) {
                    step = 2;
                }
                else {
                    break;
                }
            }
            else if (c == 'w') {
                if (step == 2) {
                    step = 3;
                }
                else {
                    break;
                }
            }
            else if (c == 'a') {
                if (step == 3) {
                    step = 4;
                }
                else {
                    break;
                }
            }
            else if (c == 't') {
                if (step == 4) {
                    step = 5;
                }
                else {
                    break;
                }
            }
            else if (c == 'd') {
                if (step == 5) {
                    step = 6;
                    // The d field is everything between this d and a final e, taken in one
                    // substring; without a closing e it stays empty and validation below fails.
                    // The loop then ends at the next character, since no branch accepts anything
                    // after step 6.
                    if (data.charAt(len-1) == 'e') {
                        d.append(data.substring(loop+1, len-1));
                    }
                }
                else {
                    break;
                }
            }
            else if (step == 1) {
                s.append(c);
            }
            else if (step == 2) {
                h.append(c);
            }
            else if (step == 3) {
                w.append(c);
            }
            else if (step == 4) {
                a.append(c);
            }
            else if (step == 5) {
                t.append(c);
            }
            else {
                break;
            }
        }
        // s, h, w and d must be non-empty; a and t are checked by value instead, a against -1, -2,
        // -3 and t against -11, -12, -13, so an empty or other value clears response.
        if ((s.length() > 0) && (h.length() > 0) && (w.length() > 0) && (d.length() > 0)) {
            if ((!a.toString().equals("-1")) &&
                    (!a.toString().equals("-2")) &&
                    (!a.toString().equals("-3"))) {
                response.clear();
            }
            else if ((!t.toString().equals("-11")) &&
                    (!t.toString().equals("-12")) &&
                    (!t.toString().equals("-13"))) {
                response.clear();
            }
            else {
                response.add(s.toString());
                response.add(h.toString());
                response.add(w.toString());
                response.add(a.toString());
                response.add(t.toString());
                response.add(d.toString());
            }
        }
        else {
            response.clear();
        }
    }

    /**
     * Splits a Q payload of the form s<v>n<v>o<v>p<v>q<v>l<v>a<v>d<v> into eight fields, appended
     * in that order, using the same ordered-marker scan as analyzeR. Unlike R, the d field runs to
     * the payload's end with no terminator. Example: s1n2o3p4q5l6a7dHELLO yields 1 through 7 and
     * HELLO.
     */
    protected void analyzeQ(String data, List<String> response) {
        StringBuilder s = new StringBuilder();
        StringBuilder n = new StringBuilder();
        StringBuilder o = new StringBuilder();
        StringBuilder p = new StringBuilder();
        StringBuilder q = new StringBuilder();
        StringBuilder l = new StringBuilder();
        StringBuilder a = new StringBuilder();
        StringBuilder d = new StringBuilder();
        int len = data.length();
        if (len == 0) {
            response.clear();
            return;
        }
        int step = 0;
        for (int loop = 0; loop < len; loop++) {
            char c = data.charAt(loop);
            if (c == 's') {
                if (step == 0) {
                    step = 1;
                }
                else {
                    break;
                }
            }
            else if (c == 'n') {
                if (step == 1) {
                    step = 2;
                }
                else {
                    break;
                }
            }
            else if (c == 'o') {
                if (step == 2) {
                    step = 3;
                }
                else {
                    break;
                }
            }
            else if (c == 'p') {
                if (step == 3) {
                    step = 4;
                }
                else {
                    break;
                }
            }
            else if (c == 'q') {
                if (step == 4) {
                    step = 5;
                }
                else {
                    break;
                }
            }
            else if (c == 'l') {
                if (step == 5) {
                    step = 6;
                }
                else {
                    break;
                }
            }
            else if (c == 'a') {
                if (step == 6) {
                    step = 7;
                }
                else {
                    break;
                }
            }
            else if (c == 'd') {
                if (step == 7) {
                    step = 8;
                    // Everything after d, marker letters included, becomes the d field in one
                    // substring; the next iteration then stops the loop.
                    d.append(data.substring(loop+1, len));
                }
                else {
                    break;
                }
            }
            else if (step == 1) {
                s.append(c);
            }
            else if (step == 2) {
                n.append(c);
            }
            else if (step == 3) {
                o.append(c);
            }
            else if (step == 4) {
                p.append(c);
            }
            else if (step == 5) {
                q.append(c);
            }
            else if (step == 6) {
                l.append(c);
            }
            else if (step == 7) {
                a.append(c);
            }
            else {
                break;
            }
        }
        // Every field must be non-empty, but none is range-checked; any empty field clears
        // response, including the type and sequence escAnalyze added.
        if ((s.length() > 0) && (n.length() > 0) && (o.length() > 0) && (p.length() > 0) &&
                (q.length() > 0) && (l.length() > 0) && (a.length() > 0) && (d.length() > 0)) {
            response.add(s.toString());
            response.add(n.toString());
            response.add(o.toString());
            response.add(p.toString());
            response.add(q.toString());
            response.add(l.toString());
            response.add(a.toString());
            response.add(d.toString());
        }
        else {
            response.clear();
        }
    }

    /**
     * Splits a dL payload of the form p<ps>,<pl>d<d>w<w>s<s>c<c> into six fields, appended in that
     * order, with ordered markers as in analyzeR; the comma separates the two p values. The c
     * field runs until the next marker character or the payload's end. Example: p10,200d1w3s2c5
     * yields 10, 200, 1, 3, 2, 5.
     */
    protected void analyzeDL(String data, List<String> response) {
        StringBuilder ps = new StringBuilder();
        StringBuilder pl = new StringBuilder();
        StringBuilder d= new StringBuilder();
        StringBuilder w = new StringBuilder();
        StringBuilder s = new StringBuilder();
        StringBuilder c = new StringBuilder();
        int len = data.length();
        if (len == 0) {
            response.clear();
            return;
        }
        int step = 0;
        for (int loop = 0; loop < len; loop++) {
            char ch = data.charAt(loop);
            if (ch == 'p') {
                if (step == 0) {
                    step = 1;
                }
                else {
                    break;
                }
            }
            else if (ch == ',') {
                if (step == 1) {
                    step = 2;
                }
                else {
                    break;
                }
            }
            else if (ch == 'd') {
                if (step == 2) {
                    step = 3;
                }
                else {
                    break;
                }
            }
            else if (ch == 'w') {
                if (step == 3) {
                    step = 4;
                }
                else {
                    break;
                }
            }
            else if (ch == 's') {
                if (step == 4) {
                    step = 5;
                }
                else {
                    break;
                }
            }
            else if (ch == 'c') {
                if (step == 5) {
                    step = 6;
                }
                else {
                    break;
                }
            }
            else if (step == 1) {
                ps.append(ch);
            }
            else if (step == 2) {
                pl.append(ch);
            }
            else if (step == 3) {
                d.append(ch);
            }
            else if (step == 4) {
                w.append(ch);
            }
            else if (step == 5) {
                s.append(ch);
            }
            else if (step == 6) {
                c.append(ch);
            }
            else {
                break;
            }
        }
        // ps, pl, w and c must be non-empty; d must be 1 or 2 and s one of 1 to 4, otherwise
        // response is cleared.
        if ((ps.length() > 0) && (pl.length() > 0) && (w.length() > 0) && (c.length() > 0)) {
            if ((!d.toString().equals("1")) && (!d.toString().equals("2"))) {
                response.clear();
            }
            else if ((!s.toString().equals("1")) &&
                    (!s.toString().equals("2")) &&
                    (!s.toString().equals("3")) &&
                    (!s.toString().equals("4"))) {
                response.clear();
            }
            else {
                response.add(ps.toString());
                response.add(pl.toString());
                response.add(d.toString());
                response.add(w.toString());
                response.add(s.toString());
                response.add(c.toString());
            }
        }
        else {
            response.clear();
        }
    }

    /**
     * Converts a bitmap to one luminance byte per pixel, row by row, for gray2imgX or gray2imgY;
     * the alpha channel is ignored.
     */
    protected byte[] bmp2gray(Bitmap bitMap) {
        int width = bitMap.getWidth();
        int height = bitMap.getHeight();
        // Checked before any pixel is read, so a bitmap whose width or height is not a multiple of
        // 8 yields an empty array.
        if ((width%8 != 0) || (height%8 != 0)) {
            return new byte[0];
        }
        int[] pixels = new int[width*height];
        byte[] out = new byte[width*height];
        // Reads all pixels as packed ARGB ints with stride equal to width, so pixel (x, y) sits at
        // y*width+x in both arrays.
        bitMap.getPixels(pixels,0,width,0,0,width,height);
        int color;
        int r, g, b;
        int yuv_y;
        for(int y=0; y<height; y++) {
            for(int x=0; x<width; x++) {
                color = pixels[y*width+x];
                r = Color.red(color);
                g = Color.green(color);
                b = Color.blue(color);
                // Integer luminance with weights 299, 587 and 114 per thousand: pure red (255, 0,
                // 0) gives 76245/1000 = 76, and white gives 255.
                yuv_y = ((r * 299) + (g * 587) + (b * 114))/1000;
                if (yuv_y < 0) {
                    yuv_y = 0;
                }
                else if (yuv_y > 255) {
                    yuv_y = 255;
                }
                // Values above 127 wrap to negative bytes; readers mask with 0xFF, as the gray2img
                // methods do.
                out[y*width+x] = (byte)yuv_y;
            }
        }
        return out;
    }

    /**
     * Packs gray bytes into a 1-bit raster stored row by row, width/8 bytes per row, most
     * significant bit leftmost. gray must hold at least width*height bytes in row-major order; a
     * width not divisible by 8 returns an empty array.
     */
    protected byte[] gray2imgX(int width, int height, byte[] gray, int threshold) {
        if (width%8 != 0) {
            return new byte[0];
        }
        int bytesOfLine = width/8;
        byte[] out = new byte[bytesOfLine*height];
        int point = 0;
        for (int y=0; y<height; y++) {
            int cnt = 8;
            int value = 0;
            for (int x=0; x<width; x++) {
                int in = gray[y*width+x]&0xFF;
                // A pixel prints (bit 1) when its value is at or below threshold: with threshold
                // 127, gray 127 gives 1 and 128 gives 0.
                int bit = ((in > threshold) ? 0:1);
                cnt--;
                // cnt counts down from 8, so the first pixel of each group lands in bit 7.
                // Example: a row starting with two dark pixels and six light ones packs to 0xC0.
                value |= (bit<<cnt);
                // A byte is written only after a full group of 8; since width is a multiple of 8,
                // no partial byte is left at a row's end.
                if (cnt == 0) {
                    out[point] = (byte)value;
                    point += 1;
                    cnt = 8;
                    value = 0;
                }
            }
        }
        return out;
    }

    /**
     * Same thresholding as gray2imgX but column by column: for each x, height/8 bytes cover the
     * column top to bottom, most significant bit topmost within each group of 8 rows. Output is
     * width*height/8 bytes; a height not divisible by 8 returns an empty array.
     */
    protected byte[] gray2imgY(int width, int height, byte[] gray, int threshold) {
        if (height%8 != 0) {
            return new byte[0];
        }
        int bytesOfLine = height/8;
        byte[] out = new byte[width*bytesOfLine];
        int point = 0;
        // Outer loop over columns, so each column's bytes are contiguous in the output.
        for (int x=0; x<width; x++) {
            int cnt = 8;
            int value = 0;
            for (int y=0; y<height; y++) {
                // Index y*width+x still walks the row-major gray array, now down one column at a
                // time.
                int in = gray[y*width+x]&0xFF;
                int bit = ((in > threshold) ? 0:1);
                cnt--;
                value |= (bit<<cnt);
                if (cnt == 0) {
                    out[point] = (byte)value;
                    point += 1;
                    cnt = 8;
                    value = 0;
                }
            }
        }
        return out;
    }

}
