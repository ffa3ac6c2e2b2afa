/*
 * Sets up the shared state of a UP400 printer. The constructor fills the character-set and
 * page-mode lookup tables from two arrays indexed by enum ordinal and picks the defaults. initCmd
 * turns the current choices into ESC R and ESC t bytes, reading the tables the constructor filled.
 * getConverter builds a ConvertUp400 whenever no converter has been set.
 */
package jp.co.dradania.caios.framework.device.lineprintertools;

/**
 * Base of the UP400 receipt printer devices, LanUp400 and SerialUp400: the printer's ESC R
 * character set and ESC t code page tables, the commands sent before the first print, and the
 * default converter.
 */
public abstract class DeviceUp400 extends LinePrinterDeviceBase {

    /** ESC */
    private static final byte ESC = 0x1B;

    /** ESC R codes, in the order of CharacterSet */
    private static final int[] CHARACTERSET_CODES = {
            CHARACTERSET_USA, CHARACTERSET_FRANCE, CHARACTERSET_GERMANY, CHARACTERSET_UK,
            CHARACTERSET_DENMARK, CHARACTERSET_SWEDEN, CHARACTERSET_ITALY, CHARACTERSET_SPAIN,
            CHARACTERSET_JAPAN, CHARACTERSET_NORWAY, CHARACTERSET_DENMARK2, CHARACTERSET_SPAIN2,
            CHARACTERSET_LATINAMERICA, CHARACTERSET_KOREA,
    };

    /** ESC t codes, in the order of PageMode */
    private static final int[] PAGEMODE_CODES = {
            PAGEMODE_PC437, PAGEMODE_KANA, PAGEMODE_PC850, PAGEMODE_PC860, PAGEMODE_PC863,
            PAGEMODE_PC865, PAGEMODE_PC866, PAGEMODE_PC852, PAGEMODE_PC858, PAGEMODE_WPC1253,
            PAGEMODE_PC737, PAGEMODE_PC862, PAGEMODE_WPC1257, PAGEMODE_771, PAGEMODE_PC720,
            PAGEMODE_TIS620, PAGEMODE_USER,
    };

    /**
     * コンストラクタ
     */
    protected DeviceUp400() {
        // Each code is found by the enum constant's ordinal, so each array must list exactly one
        // code per constant in declaration order. A constant added without a code throws
        // ArrayIndexOutOfBoundsException here, and a reordered array sends the wrong code.
        for (CharacterSet charset : CharacterSet.values()) {
            mCharacterSetTbl.put(charset, CHARACTERSET_CODES[charset.ordinal()]);
        }
        for (PageMode mode : PageMode.values()) {
            mPageModeTbl.put(mode, PAGEMODE_CODES[mode.ordinal()]);
        }
        mCharacterSet = CharacterSet.CHARACTERSET_USA;
        mPageMode = PageMode.PAGEMODE_PC437;
        // 80mm paper
        mFeedLines = 4;
        mLineChars = new int[] { 48 };
    }

    /**
     * ESC R n and ESC t n for the current character set and page mode.
     */
    protected byte[] initCmd() {
        // Every enum constant has a table entry, so both lookups find a code. byteValue keeps only
        // the low eight bits of each code. The defaults, USA and PC437, yield ESC 'R' with the USA
        // code, then ESC 't' with the PC437 code.
        return new byte[] {
                ESC, 'R', mCharacterSetTbl.get(mCharacterSet).byteValue(),
                ESC, 't', mPageModeTbl.get(mPageMode).byteValue(),
        };
    }

    /**
     * The converter given to setConverter, else a ConvertUp400 for the multibyte mode's charset.
     */
    @Override
    public LinePrinterConvertBase getConverter() {
        // A non-null mLinePrinterConvert always wins. Otherwise a new ConvertUp400 is built on
        // every call, so a later change of multibyte mode takes effect.
        LinePrinterConvertBase result = mLinePrinterConvert;
        if (result == null) {
            // Any multibyte mode without a case below keeps ISO-8859-1.
            String charset = "ISO-8859-1";
            switch (mMulticharMode) {
                case MULTICHARMODE_JISKANJI:
                    charset = "GB2312";
                    break;
                case MULTICHARMODE_BIG5:
                    charset = "BIG5";
                    break;
                case MULTICHARMODE_SHIFTJIS:
                    charset = "MS932";
                    break;
                case MULTICHARMODE_TIS620:
                    charset = "TIS620";
                    break;
                default:
                    break;
            }
            result = new ConvertUp400(charset);
        }
        return result;
    }

    @Override
    public int[] getLineChars() {
        return mLineChars;
    }
}
