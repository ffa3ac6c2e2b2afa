/*
 * Picks a charset for each conversion. getBytes uses the printer charset most recently switched
 * on, and falls back to the charset given at construction once that one is switched off.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

import java.nio.charset.Charset;

/**
 * Turns text into printer bytes. By default the text is encoded in the charset named at
 * construction; a set method switched on makes it use that printer code page or multibyte charset
 * instead, the last one switched on winning.
 */
public class Encoding {

    /** Charset named at construction */
    private String mCharsetName;

    /** Printer charset chosen by a set method, or null */
    private String mPrinterCharsetName = null;

    public Encoding(String charsetName) {
        mCharsetName = charsetName;
    }

    public byte[] getBytes(String in) {
        String name = (mPrinterCharsetName != null) ? mPrinterCharsetName : mCharsetName;
        // Charset.forName throws for a name the runtime doesn't support, so a bad construction
        // name shows up only at the first conversion.
        return in.getBytes(Charset.forName(name));
    }

    /** IBM code page 858, the PC850 table with the euro sign */
    public void setPC858(boolean on) {
        select("IBM00858", on);
    }

    public void setGB2312(boolean on) {
        select("GB2312", on);
    }

    public void setBIG5(boolean on) {
        select("Big5", on);
    }

    public void setSJIS(boolean on) {
        select("Shift_JIS", on);
    }

    public void setTIS620(boolean on) {
        select("TIS-620", on);
    }

    /**
     * Switching off only clears a choice made by the same method. After setGB2312(true),
     * setBIG5(true), setGB2312(false), Big5 stays in force.
     */
    private void select(String charsetName, boolean on) {
        if (on) {
            mPrinterCharsetName = charsetName;
        } else if (charsetName.equals(mPrinterCharsetName)) {
            mPrinterCharsetName = null;
        }
    }
}
